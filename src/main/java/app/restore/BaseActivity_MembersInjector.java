package app.restore;

import app.backups.flow.Navigation;

/**
 * Sets the @Inject fields of BaseActivity that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class BaseActivity_MembersInjector {
    private BaseActivity_MembersInjector() {
    }

    public static void injectNavigation(BaseActivity instance, Navigation navigation) {
        instance.navigation = navigation;
    }
}
