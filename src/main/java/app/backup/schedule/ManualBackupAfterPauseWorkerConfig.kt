/*
 * Has the same fields as ManualBackupAfterInterruptionWorkerConfig, yet as a separate data class
 * it never equals it.
 */
package app.backup.schedule

data class ManualBackupAfterPauseWorkerConfig(
    val workType: UniqueWorkType,
    val isBackupOnWifiOnly: Boolean,
    val isBackupOnPowerOnly: Boolean,
    val isBackupNoOnLowBattery: Boolean,
    val initialTimeDelay: InitialTimeDelay
) : BaseWorkerConfig()
