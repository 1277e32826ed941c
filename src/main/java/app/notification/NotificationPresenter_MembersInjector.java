package app.notification;

/**
 * Sets the notifications builder of NotificationPresenter that the application component fills.
 */
public final class NotificationPresenter_MembersInjector {
    private NotificationPresenter_MembersInjector() {
    }

    public static void injectNotificationBuilder(NotificationPresenter instance, AppNotificationBuilder notificationsBuilder) {
        instance.notificationsBuilder = notificationsBuilder;
    }
}
