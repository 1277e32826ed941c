/*
 * Lists the notification channels; each channelName doubles as the system channel id.
 */
package app.notification

enum class NotificationChannelType(val channelName: String) {
    CHANNEL_JOB_UPDATES("JobUpdates"),
    CHANNEL_BACKUP_OR_ANALYSIS("BackupOrAnalysis"),
    CHANNEL_NOT_SYNCED("Unsynced"),
    CHANNEL_UPDATE_AVAILABLE("UpdateAvailable")
}
