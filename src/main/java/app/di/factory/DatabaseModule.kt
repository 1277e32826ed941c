/*
 * Creates the app-scoped Database from a factory function passed in by the caller. It then
 * attaches the scheduler named db through withScheduler.
 */
package app.di.factory

import android.content.Context
import com.ralrorel.mobile.domain.storage.Database
import dagger.Provides
import javax.inject.Named

class DatabaseModule(private val databaseCreator: (Context) -> Database) {

    /**
     * The factory receives the injected Context, and scoping keeps the result for the component's
     * lifetime.
     */
    @AppScope
    @Provides
    fun provideDatabase(context: Context, @Named("db") dbScheduler: io.reactivex.Scheduler): Database =
        databaseCreator(context).withScheduler(dbScheduler)

}
