package app.backup.schedule

import android.net.Uri

/**
 * Defines the properties and specifications about the constraints of the selected task. Depending
 * on which kind of task type is chosen, additional necessary configuration elements can be defined
 * (or not allowed).
 */
data class TriggerWorkerConfig(
    val workType: UniqueWorkType,
    val isBackupOnWifiOnly: Boolean,
    val isBackupOnPowerOnly: Boolean,
    val isBackupNoOnLowBattery: Boolean,
    val triggerUpdateIntervals: TriggerUpdateIntervals,
    val initialTimeDelay: InitialTimeDelay,
    val triggerUris: Set<Uri>,
) : BaseWorkerConfig()
