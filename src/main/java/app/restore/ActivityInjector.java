/*
 * Assigns a Navigation to the navigation field of a BaseActivity.
 */
package app.restore;

import app.backups.flow.Navigation;

public final class ActivityInjector {
    public static void injectNavigator(BaseActivity instance, Navigation navigator) {
        instance.navigation = navigator;
    }
}
