/*
 * Persists backup-related flags, timestamps and strings in the private "Settings" shared
 * preferences file and exposes them through the BackupSettings properties. Each getter reads its
 * key with a fixed default, and each setter writes it with apply(), so the in-memory value changes
 * at once and the disk write happens in the background. A listener registered at construction
 * feeds changes of the "backupOnWifiOnly" key into a BehaviorSubject, which statusFlow hands out
 * as an Observable.
 */
package app.archive

import android.content.Context
import android.content.SharedPreferences
import io.reactivex.Observable as o_2
import io.reactivex.subjects.BehaviorSubject as b_2

class AppSettings(context: Context) : BackupSettings {

    private val appContext: Context = context
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Only edits of "backupOnWifiOnly" reach the subject; other keys are ignored. It is kept in a
     * field because SharedPreferences holds registered listeners only weakly, so an inline
     * listener could be collected and stop firing.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        if (key == "backupOnWifiOnly") {
            changeSubject.onNext(sharedPreferences.getBoolean(key, false))
        }
    }
    /**
     * Created without a seed value, so it emits nothing until the first change after construction;
     * after that, a new subscriber gets the latest value first.
     */
    private val changeSubject = b_2.create<Boolean>()
    /**
     * Typed as Observable so that callers can subscribe but cannot call onNext.
     */
    private val changes: o_2<Boolean> = changeSubject

    init {
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override val statusFlow: o_2<Boolean>
        get() = changes

    override val accountId: String
        // Reads the key written by setName and falls back to "" when it is missing.
        get() = preferences.getString("versionName", "")!!

    override fun setName(value: String) {
        preferences.edit().putString("versionName", value).apply()
    }

    override val retryCount: Int
        // Reads the key that setPriority writes. It returns -1 until that has run once.
        get() = preferences.getInt("versionCode", -1)

    override fun setPriority(value: Int) {
        preferences.edit().putInt("versionCode", value).apply()
    }

    /**
     * Reads the key that setLocked writes, and returns true when that key has never been set.
     */
    override fun isAutoBackupEnabled(): Boolean {
        return preferences.getBoolean("showOnboarding", true)
    }

    override fun setLocked(value: Boolean) {
        preferences.edit().putBoolean("showOnboarding", value).apply()
    }

    override var isRetryOnError: Boolean
        get() = preferences.getBoolean("analyzeChangesIfContinuousBackupIsOff", false)
        set(value) {
            preferences.edit().putBoolean("analyzeChangesIfContinuousBackupIsOff", value).apply()
        }

    /**
     * Defaults to true when unset, as do isSyncing, isWifiOnly and isScheduled; the other boolean
     * properties default to false.
     */
    override var isCharging: Boolean
        get() = preferences.getBoolean("backupNoOnLowBattery", true)
        set(value) {
            preferences.edit().putBoolean("backupNoOnLowBattery", value).apply()
        }

    override var isEnabled: Boolean
        get() = preferences.getBoolean("backupOnPowerOnly", false)
        set(value) {
            preferences.edit().putBoolean("backupOnPowerOnly", value).apply()
        }

    /**
     * Backed by "backupOnWifiOnly", the one key the listener watches, so any write of this
     * property also reaches statusFlow.
     */
    override var isDeleted: Boolean
        get() = preferences.getBoolean("backupOnWifiOnly", false)
        set(value) {
            preferences.edit().putBoolean("backupOnWifiOnly", value).apply()
        }

    override var isNotified: Boolean
        get() = preferences.getBoolean("isDebugShortIntervals", false)
        set(value) {
            preferences.edit().putBoolean("isDebugShortIntervals", value).apply()
        }

    override var isRetained: Boolean
        get() = preferences.getBoolean("hasPasscodeToEnter", false)
        set(value) {
            preferences.edit().putBoolean("hasPasscodeToEnter", value).apply()
        }

    override var isCompressionEnabled: Boolean
        get() = preferences.getBoolean("isDeveloperDebugOptionsEnabled", false)
        set(value) {
            preferences.edit().putBoolean("isDeveloperDebugOptionsEnabled", value).apply()
        }

    override var isSilent: Boolean
        get() = preferences.getBoolean("smsDefaultAppRestore", false)
        set(value) {
            preferences.edit().putBoolean("smsDefaultAppRestore", value).apply()
        }

    override var isSyncing: Boolean
        get() = preferences.getBoolean("enableHasUnsyncedNotification", true)
        set(value) {
            preferences.edit().putBoolean("enableHasUnsyncedNotification", value).apply()
        }

    override var isWifiOnly: Boolean
        get() = preferences.getBoolean("enableNoProtectionNotification", true)
        set(value) {
            preferences.edit().putBoolean("enableNoProtectionNotification", value).apply()
        }

    override var isOffline: Boolean
        get() = preferences.getBoolean("continuousBackup", false)
        set(value) {
            preferences.edit().putBoolean("continuousBackup", value).apply()
        }

    override var isScheduled: Boolean
        get() = preferences.getBoolean("enableDataBackedUpNotification", true)
        set(value) {
            preferences.edit().putBoolean("enableDataBackedUpNotification", value).apply()
        }

    override var isCancelled: Boolean
        get() = preferences.getBoolean("BATTERY_OPTIMIZATION_REQUEST_KEY", false)
        set(value) {
            preferences.edit().putBoolean("BATTERY_OPTIMIZATION_REQUEST_KEY", value).apply()
        }

    /**
     * Returns -1 while nothing has been stored.
     */
    override var createdTime: Long
        get() = preferences.getLong("lastMissingPermissionsNotificationTimestamp", -1L)
        set(value) {
            preferences.edit().putLong("lastMissingPermissionsNotificationTimestamp", value).apply()
        }

    /**
     * Returns null when unset; passing null to the setter removes the key, because putString with
     * null acts as remove.
     */
    override var label: String?
        get() = preferences.getString("lastPathToDownload", null)
        set(value) {
            preferences.edit().putString("lastPathToDownload", value).apply()
        }

    override var nextRunTime: Long
        get() = preferences.getLong("lastTimeOfNotificationAboutUnsyncedState", -1L)
        set(value) {
            preferences.edit().putLong("lastTimeOfNotificationAboutUnsyncedState", value).apply()
        }

    override var isActive: Boolean
        get() = preferences.getBoolean("isShownInfoAboutHasNotDataToRecover", false)
        set(value) {
            preferences.edit().putBoolean("isShownInfoAboutHasNotDataToRecover", value).apply()
        }

    override var token: String?
        get() = preferences.getString("treeUriForGrantedAccessToSdCard", null)
        set(value) {
            preferences.edit().putString("treeUriForGrantedAccessToSdCard", value).apply()
        }

    /**
     * Unlike label and token, this returns "" rather than null when the key is missing.
     */
    override var path: String?
        get() = preferences.getString("smsDefaultPackage", "")
        set(value) {
            preferences.edit().putString("smsDefaultPackage", value).apply()
        }

    companion object {
        /**
         * Name of the preferences file; changing it would leave earlier saved values behind in the
         * old file.
         */
        private const val PREFS_NAME = "Settings"
    }
}
