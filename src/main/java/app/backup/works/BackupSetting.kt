/*
 * Names the user and debug settings whose change BackupWorksManager.onSettingChanged reacts to by
 * cancelling or rescheduling works.
 */
package app.backup.works

enum class BackupSetting {
    CONTINUOUS_BACKUP,
    USE_WI_FI_ONLY,
    BACKUP_ONLY_WHILE_CHARGING,
    SAVE_POWER_MODE,
    NOTIFICATION_PROTECTION_STATUS,
    NOTIFICATION_NOT_PROTECTED,
    ANALYZE_DATA,
    DEBUG_CONTINUOUS_BACKUP_SHORT_INTERVALS
}
