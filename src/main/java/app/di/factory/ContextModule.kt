/*
 * Holds an Android Context and exposes its content resolver as an app-scoped dependency.
 */
package app.di.factory

import android.content.Context
import dagger.Provides

class ContextModule(val context: Context) {

    @Provides
    @AppScope
    fun provideContentResolver(context: Context) = context.contentResolver
}
