/*
 * Holds a work type, Wi-Fi, power and low-battery flags plus an initial delay, as a
 * BaseWorkerConfig.
 */
package app.backup.schedule

data class ManualBackupAfterInterruptionWorkerConfig(
    val workType: UniqueWorkType,
    val isBackupOnWifiOnly: Boolean,
    val isBackupOnPowerOnly: Boolean,
    val isBackupNoOnLowBattery: Boolean,
    val initialTimeDelay: InitialTimeDelay
) : BaseWorkerConfig()
