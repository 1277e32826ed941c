package permissions.hibernation;

import android.content.Context;
import app.archive2.DestinationSettingsState;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new PermAutoResetAppHibernationInteractor on every get() from the current values of its providers; the component
 * wraps it in DoubleCheck where one instance is shared.
 */
public final class AppHibernationInteractorFactory implements Factory<PermAutoResetAppHibernationInteractor> {
    private final Provider<Context> contextProvider;
    private final Provider<DestinationSettingsState> settingsInteractorProvider;

    public AppHibernationInteractorFactory(Provider<Context> contextProvider, Provider<DestinationSettingsState> settingsInteractorProvider) {
        this.contextProvider = contextProvider;
        this.settingsInteractorProvider = settingsInteractorProvider;
    }

    @Override
    public PermAutoResetAppHibernationInteractor get() {
        return newInstance(contextProvider.get(), settingsInteractorProvider.get());
    }

    public static AppHibernationInteractorFactory create(Provider<Context> contextProvider, Provider<DestinationSettingsState> settingsInteractorProvider) {
        return new AppHibernationInteractorFactory(contextProvider, settingsInteractorProvider);
    }

    public static PermAutoResetAppHibernationInteractor newInstance(Context context, DestinationSettingsState settingsInteractor) {
        return new PermAutoResetAppHibernationInteractor(context, settingsInteractor);
    }
}
