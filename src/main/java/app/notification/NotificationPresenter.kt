/*
 * Builds and posts the app's status-bar notifications through AppNotificationBuilder, which must
 * be assigned to notificationsBuilder before any method here runs. The two progress methods return
 * g_2 wrappers with id 1 instead of posting. The other methods post directly through
 * NotificationManager with id 2, so a newer untagged one replaces the previous one.
 */
package app.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import app.di.Destination
import androidx.work.ForegroundInfo as g_2
import com.ralrorel.cyberb2c.R
import logging.Logger

class NotificationPresenter(private val context: Context) {

    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Set from outside after construction; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var notificationsBuilder: AppNotificationBuilder

    fun createAnalysisProgress(): g_2 {
        val notification = notificationsBuilder.buildNotification(
            text = context.getString(R.string.status_bar_notification_analysis),
            channel = NotificationChannelType.CHANNEL_BACKUP_OR_ANALYSIS,
            category = Notification.CATEGORY_PROGRESS,
            autoCancel = false
        )

        // Both progress notifications share id 1, so either one replaces the other.
        return g_2(1, notification)
    }

    fun createBackupProgress(): g_2 {
        val notification = notificationsBuilder.buildNotification(
            text = context.getString(R.string.status_bar_notification_backup),
            channel = NotificationChannelType.CHANNEL_BACKUP_OR_ANALYSIS,
            category = Notification.CATEGORY_PROGRESS,
            autoCancel = false
        )

        return g_2(1, notification)
    }

    fun cancelNotifications() {
        // Removes the notifications this app has posted, tagged per-destination ones included.
        notificationManager.cancelAll()
    }

    fun showUntrackedNotification() {
        val notification = notificationsBuilder.buildNotification(
            title = context.getString(R.string.status_bar_notification_no_backup_state_title),
            text = context.getString(R.string.status_bar_notification_no_backup_state_text),
            channel = NotificationChannelType.CHANNEL_NOT_SYNCED,
            category = Notification.CATEGORY_REMINDER
        )

        Logger.logMessage("Show untracked notification: $notification")
        // Shares the untagged id 2 with the missing-permissions and backed-up notifications, so
        // only the latest of these stays visible.
        notificationManager.notify(2, notification)
    }

    fun showMissingPermissionsNotification() {
        // Priority 2 is above the default 0 used by the other reminders. It matters only on
        // devices without channels, since otherwise the channel's importance governs.
        val notification = notificationsBuilder.buildNotification(
            title = context.getString(R.string.status_bar_notification_missing_permissions_title),
            text = context.getString(R.string.status_bar_notification_missing_permissions_text),
            channel = NotificationChannelType.CHANNEL_NOT_SYNCED,
            priority = 2,
            category = Notification.CATEGORY_REMINDER
        )

        Logger.logMessage("Showing missing permissions notification: $notification")
        notificationManager.notify(2, notification)
    }

    fun showNotSyncedNotification(destinationItem: Destination) {
        val uuid = destinationItem.id
        // Sums the values of resourceSizes: values 3 and 4 give 7, and an empty map gives 0.
        val unsyncedItemCount = destinationItem.encryptionKey.resourceSizes.values.sum()
        val notification = notificationsBuilder.buildNotification(
            title = context.getString(R.string.status_bar_notification_unsynced_state_title),
            text = context.getString(R.string.status_bar_notification_unsynced_state, unsyncedItemCount),
            channel = NotificationChannelType.CHANNEL_NOT_SYNCED,
            category = Notification.CATEGORY_REMINDER
        )

        Logger.logMessage("Show not synced notification: $notification")
        // Tagging with the destination id keeps one notification per destination next to the
        // untagged id-2 one. Posting again for the same destination replaces its earlier
        // notification.
        notificationManager.notify(uuid, 2, notification)
    }

    fun showBackedUpNotification(title: String, text: String) {
        val backedUp = notificationsBuilder.buildNotification(
            title = title,
            text = text,
            channel = NotificationChannelType.CHANNEL_BACKUP_OR_ANALYSIS,
            category = Notification.CATEGORY_PROGRESS
        )

        Logger.logMessage("Show BackedUp notification: $backedUp")
        notificationManager.notify(2, backedUp)
    }

    companion object
}
