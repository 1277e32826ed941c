package app.notification;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new NotificationPresenter on every get() from the current context and sets its
 * notifications builder from the builder provider (NotificationPresenter_MembersInjector), as the
 * component's provideSyncClient does.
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
        NotificationPresenter instance = newInstance(contextProvider.get());
        NotificationPresenter_MembersInjector.injectNotificationBuilder(instance, notificationBuilderProvider.get());
        return instance;
    }

    public static NotificationPresenterFactory create(Provider<Context> contextProvider, Provider<AppNotificationBuilder> notificationBuilderProvider) {
        return new NotificationPresenterFactory(contextProvider, notificationBuilderProvider);
    }

    public static NotificationPresenter newInstance(Context context) {
        return new NotificationPresenter(context);
    }
}
