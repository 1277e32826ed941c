/*
 * Builds silent notifications that open TheMainActivity when tapped. Before building, it registers
 * any channel from its channelCaptions table that the system does not have yet. Each
 * buildNotification call lists the registered channels and creates the missing ones at low
 * importance with sound off. It then builds the notification on the channel whose id is the given
 * enum's channelName.
 */
package app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat.Builder as l_2
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.TheMainActivity

class AppNotificationBuilder(private val context: Context) {

    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun buildNotification(
        title: String? = null,
        text: String,
        channel: NotificationChannelType,
        priority: Int = 0,
        category: String,
        autoCancel: Boolean = true,
        ongoing: Boolean = false
    ): Notification {
        // Runs on every build, so the target channel exists before the notification is posted; ids
        // already registered are skipped, so repeated calls create nothing new.
        createMissingChannels()

        // Request code 1 with the same explicit intent yields the same PendingIntent on each call,
        // and FLAG_IMMUTABLE keeps its intent from being altered when it is sent.
        val openAppIntent = PendingIntent.getActivity(
            context, 1,
            Intent(context, TheMainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        // The channel id given here must match one created in createMissingChannels. Sound is set
        // to null both here and on the channel, so the notification stays silent whether or not
        // the device uses channels.
        val builder = l_2(context, channel.channelName)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(autoCancel)
            .setOngoing(ongoing)
            .setPriority(priority)
            .setSmallIcon(R.drawable.ic_notification_24px)
            .setCategory(category)
            .setSound(null)
            .setContentIntent(openAppIntent)
        builder.setContentTitle(title)
        return builder.build()
    }

    private fun createMissingChannels() {
        // Collects the ids of channels already registered so each caption entry creates its
        // channel at most once.
        val newNotificationChannels = mutableSetOf<String>()
        notificationManager.notificationChannels.forEach { notificationChannel ->
            newNotificationChannels += notificationChannel.id
        }

        channelCaptions.forEach { (id, caption) ->
            if (id !in newNotificationChannels) {
                val newChannel = NotificationChannel(
                    id,
                    context.getString(caption),
                    NotificationManager.IMPORTANCE_LOW
                )

                newChannel.apply {
                    description = ""
                    setSound(null, null)
                }

                notificationManager.createNotificationChannel(newChannel)
            }
        }
    }

    companion object {
        private val channelCaptions = mapOf(
            NotificationChannelType.CHANNEL_BACKUP_OR_ANALYSIS.channelName to R.string.status_bar_notification_backup_channel_caption,
            NotificationChannelType.CHANNEL_NOT_SYNCED.channelName to R.string.status_bar_notification_unsynced_state_channel_caption,
            NotificationChannelType.CHANNEL_UPDATE_AVAILABLE.channelName to R.string.status_bar_notification_update_available_channel_caption
        )

    }
}
