// Stand-in for Firebase's FirebaseApp (firebase-common), which Maven Central does not serve here:
// initializeApp only records that the app was initialized, locally.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {

    companion object {
        /** The app initialized last, or null before initializeApp. */
        @Volatile
        var instance: FirebaseApp? = null
            private set

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            return FirebaseApp(context.applicationContext ?: context).also { instance = it }
        }
    }
}
