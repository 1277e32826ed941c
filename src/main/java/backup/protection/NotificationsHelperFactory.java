package backup.protection;

import app.notification.NotificationPresenter;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new NotificationsHelper on every get() from the current values of its providers; the component
 * wraps it in DoubleCheck where one instance is shared.
 */
public final class NotificationsHelperFactory implements Factory<NotificationsHelper> {
    private final Provider<NotificationPresenter> notificationsInteractorProvider;

    public NotificationsHelperFactory(Provider<NotificationPresenter> notificationsInteractorProvider) {
        this.notificationsInteractorProvider = notificationsInteractorProvider;
    }

    @Override
    public NotificationsHelper get() {
        return newInstance(notificationsInteractorProvider.get());
    }

    public static NotificationsHelperFactory create(Provider<NotificationPresenter> notificationsInteractorProvider) {
        return new NotificationsHelperFactory(notificationsInteractorProvider);
    }

    public static NotificationsHelper newInstance(NotificationPresenter notificationsInteractor) {
        return new NotificationsHelper(notificationsInteractor);
    }
}
