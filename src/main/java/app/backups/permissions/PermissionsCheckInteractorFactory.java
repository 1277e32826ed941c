package app.backups.permissions;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new PermissionsCheckInteractor on every get() from the current values of its providers; the component
 * wraps it in DoubleCheck where one instance is shared.
 */
public final class PermissionsCheckInteractorFactory implements Factory<PermissionsCheckInteractor> {
    private final Provider<Context> appContextProvider;

    public PermissionsCheckInteractorFactory(Provider<Context> appContextProvider) {
        this.appContextProvider = appContextProvider;
    }

    @Override
    public PermissionsCheckInteractor get() {
        return newInstance(appContextProvider.get());
    }

    public static PermissionsCheckInteractorFactory create(Provider<Context> appContextProvider) {
        return new PermissionsCheckInteractorFactory(appContextProvider);
    }

    public static PermissionsCheckInteractor newInstance(Context appContext) {
        return new PermissionsCheckInteractor(appContext);
    }
}
