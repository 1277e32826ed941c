package app.notification;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new AppNotificationBuilder on every get() from the current values of its providers; the component
 * wraps it in DoubleCheck where one instance is shared.
 */
public final class AppNotificationBuilderFactory implements Factory<AppNotificationBuilder> {
    private final Provider<Context> contextProvider;

    public AppNotificationBuilderFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public AppNotificationBuilder get() {
        return newInstance(contextProvider.get());
    }

    public static AppNotificationBuilderFactory create(Provider<Context> contextProvider) {
        return new AppNotificationBuilderFactory(contextProvider);
    }

    public static AppNotificationBuilder newInstance(Context context) {
        return new AppNotificationBuilder(context);
    }
}
