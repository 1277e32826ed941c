package app.backup.schedule

/**
 * Defines the properties and specifications about the constraints of the selected manual backup
 * task.
 */
data class ManualBackupWorkerConfig(
    val workType: UniqueWorkType, val isBackupOnWifiOnly: Boolean
) : ManualWorkerConfigBase()
