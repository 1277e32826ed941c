package app.notification;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new NotificationPresenter on every get() from the current context. The builder provider
 * is taken as the component passes it; NotificationPresenter declares no member that receives it.
 */
public final class NotificationPresenterFactory implements Factory<NotificationPresenter> {
    private final Provider<Context> contextProvider;
    private final Provider<AppNotificationBuilder> notificationBuilderProvider;

    public NotificationPresenterFactory(Provider<Context> contextProvider, Provider<AppNotificationBuilder> notificationBuilderProvider) {
        this.contextProvider = contextProvider;
        this.notificationBuilderProvider = notificationBuilderProvider;
    }

    @Override
    public NotificationPresenter get() {
        return newInstance(contextProvider.get());
    }

    public static NotificationPresenterFactory create(Provider<Context> contextProvider, Provider<AppNotificationBuilder> notificationBuilderProvider) {
        return new NotificationPresenterFactory(contextProvider, notificationBuilderProvider);
    }

    public static NotificationPresenter newInstance(Context context) {
        return new NotificationPresenter(context);
    }
}
