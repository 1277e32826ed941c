package app.backups.flow;

import dagger.internal.Factory;

/**
 * Builds a new Navigation on every get() from the current values of its providers; the component
 * wraps it in DoubleCheck where one instance is shared.
 */
public final class NavigationModule_ProvideNavigationFactory implements Factory<Navigation> {
    public NavigationModule_ProvideNavigationFactory() {
    }

    @Override
    public Navigation get() {
        return newInstance();
    }

    public static NavigationModule_ProvideNavigationFactory create() {
        return new NavigationModule_ProvideNavigationFactory();
    }

    public static Navigation newInstance() {
        return new Navigation();
    }
}
