// Stand-in for Firebase Crashlytics, which Maven Central does not serve here: exceptions and custom
// keys are recorded locally, in memory, instead of being sent.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {

    /** The throwables recorded so far, in order. */
    val recordedExceptions: MutableList<Throwable> = java.util.Collections.synchronizedList(mutableListOf())

    /** The custom keys set so far. */
    val customKeys: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    @Volatile
    var isCrashlyticsCollectionEnabled: Boolean = false
        private set

    /** Reports kept from earlier runs that were dropped; a stand-in keeps none across runs. */
    @Volatile
    var unsentReportsDeleted: Boolean = false
        private set

    fun deleteUnsentReports() {
        unsentReportsDeleted = true
    }

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        isCrashlyticsCollectionEnabled = enabled
    }

    fun recordException(throwable: Throwable) {
        recordedExceptions.add(throwable)
    }

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
