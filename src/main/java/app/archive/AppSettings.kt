package app.archive

import android.content.Context
import android.content.SharedPreferences
import te.b_2
import ud.o_2

class AppSettings(context: Context) : BackupSettings {

    private val appContext: Context = context
    /**
     * Mode 0 is MODE_PRIVATE, so only this app can read the "Settings" file.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFS_NAME, 0)
    /**
     * Android keeps preference listeners only weakly, so this field is what keeps the listener
     * alive for as long as this object exists.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        if (key == "backupOnWifiOnly") {
            changeSubject.e(sharedPreferences.getBoolean(key, false))
        }
    }
    private val changeSubject = b_2.X<Boolean>()
    private val changes: o_2<Boolean> = changeSubject

    /**
     * This block must stay below the changeSubject initializer, since a callback that fires
     * earlier would reach a field that is still unset.
     */
    init {
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun setName(value: String) {
        preferences.edit().putString("versionName", value).apply()
    }

    override fun isFailed(): Boolean {
        return preferences.getBoolean("enableDataBackedUpNotification", true)
    }

    override fun getRetryCount(): Int {
        // This reads the key that setPriority writes. It returns -1 until that has run once.
        return preferences.getInt("versionCode", -1)
    }

    override fun setCharging(value: Boolean) {
        preferences.edit().putBoolean("backupNoOnLowBattery", value).apply()
    }

    override fun isCompressionEnabled(): Boolean {
        return preferences.getBoolean("isDeveloperDebugOptionsEnabled", false)
    }

    override fun setCompressionEnabled(value: Boolean) {
        preferences.edit().putBoolean("isDeveloperDebugOptionsEnabled", value).apply()
    }

    override fun getStatusFlow(): o_2<Boolean> {
        return changes
    }

    /**
     * A null value removes the key, and getLabel then returns its null default.
     */
    override fun setUserName(value: String?) {
        preferences.edit().putString("lastPathToDownload", value).apply()
    }

    override fun isPaused(): Boolean {
        return preferences.getBoolean("isShownInfoAboutHasNotDataToRecover", false)
    }

    override fun isLocked(): Boolean {
        return preferences.getBoolean("showOnboarding", true)
    }

    override fun getCreatedTime(): Long {
        // This reads the key written by setTimeout. It returns -1 when nothing has been stored.
        return preferences.getLong("lastMissingPermissionsNotificationTimestamp", -1L)
    }

    override fun setPriority(value: Int) {
        preferences.edit().putInt("versionCode", value).apply()
    }

    override fun setTimeout(value: Long) {
        preferences.edit().putLong("lastMissingPermissionsNotificationTimestamp", value).apply()
    }

    override fun setPath(value: String) {
        preferences.edit().putString("smsDefaultPackage", value).apply()
    }

    override fun isForced(): Boolean {
        return preferences.getBoolean("BATTERY_OPTIMIZATION_REQUEST_KEY", false)
    }

    override fun isNotified(): Boolean {
        return preferences.getBoolean("continuousBackup", false)
    }

    override fun getLabel(): String? {
        return preferences.getString("lastPathToDownload", null)
    }

    override fun getPath(): String {
        // The non-null default "" makes the !! hold when the key is absent.
        return preferences.getString("smsDefaultPackage", "")!!
    }

    override fun setWifiOnly(value: Boolean) {
        preferences.edit().putBoolean("enableNoProtectionNotification", value).apply()
    }

    override fun setLastRunTime(value: Long) {
        preferences.edit().putLong("lastTimeOfNotificationAboutUnsyncedState", value).apply()
    }

    override fun isOnWifiOnly(): Boolean {
        return preferences.getBoolean("backupOnWifiOnly", false)
    }

    override fun setNotified(value: Boolean) {
        preferences.edit().putBoolean("continuousBackup", value).apply()
    }

    override fun getAccountId(): String {
        // This reads the key written by setName and falls back to "" when it is missing.
        return preferences.getString("versionName", "")!!
    }

    override fun setUpdated(value: Boolean) {
        preferences.edit().putBoolean("hasPasscodeToEnter", value).apply()
    }

    override fun setVerified(value: Boolean) {
        preferences.edit().putBoolean("smsDefaultAppRestore", value).apply()
    }

    override fun setOnPowerOnly(value: Boolean) {
        preferences.edit().putBoolean("backupOnPowerOnly", value).apply()
    }

    override fun isSynced(): Boolean {
        return preferences.getBoolean("enableHasUnsyncedNotification", true)
    }

    override fun isReady(): Boolean {
        return preferences.getBoolean("enableNoProtectionNotification", true)
    }

    override fun setLocked(value: Boolean) {
        preferences.edit().putBoolean("showOnboarding", value).apply()
    }

    override fun setSyncing(value: Boolean) {
        preferences.edit().putBoolean("enableHasUnsyncedNotification", value).apply()
    }

    override fun isOnPowerOnly(): Boolean {
        return preferences.getBoolean("backupOnPowerOnly", false)
    }

    override fun setOnWifiOnly(value: Boolean) {
        preferences.edit().putBoolean("backupOnWifiOnly", value).apply()
    }

    override fun setForced(value: Boolean) {
        preferences.edit().putBoolean("BATTERY_OPTIMIZATION_REQUEST_KEY", value).apply()
    }

    override fun isEncryptionEnabled(): Boolean {
        return preferences.getBoolean("isDebugShortIntervals", false)
    }

    override fun setRetryOnError(value: Boolean) {
        preferences.edit().putBoolean("analyzeChangesIfContinuousBackupIsOff", value).apply()
    }

    override fun setServerUrl(value: String?) {
        preferences.edit().putString("treeUriForGrantedAccessToSdCard", value).apply()
    }

    override fun setActive(value: Boolean) {
        preferences.edit().putBoolean("isShownInfoAboutHasNotDataToRecover", value).apply()
    }

    override fun setEncryptionEnabled(value: Boolean) {
        preferences.edit().putBoolean("isDebugShortIntervals", value).apply()
    }

    override fun isRunning(): Boolean {
        return preferences.getBoolean("backupNoOnLowBattery", true)
    }

    override fun getServerUrl(): String? {
        return preferences.getString("treeUriForGrantedAccessToSdCard", null)
    }

    override fun setFailed(value: Boolean) {
        preferences.edit().putBoolean("enableDataBackedUpNotification", value).apply()
    }

    override fun getRunTime(): Long {
        // This reads the key written by setLastRunTime. It returns -1 until that has run.
        return preferences.getLong("lastTimeOfNotificationAboutUnsyncedState", -1L)
    }

    companion object {
        private const val PREFS_NAME = "Settings"
    }
}
