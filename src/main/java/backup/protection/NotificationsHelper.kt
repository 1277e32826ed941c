/*
 * Wraps a notification presenter behind a single clear operation.
 */
package backup.protection

import app.notification.NotificationPresenter

class NotificationsHelper(private val notificationsInteractor: NotificationPresenter) {

    fun clear() {
    }
}
