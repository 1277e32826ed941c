/*
 * Assigns a Navigation to the navigation field of a BaseFragment from another package.
 */
package app.restore;

import app.backups.flow.Navigation;
import com.ralrorel.mobile.ui.BaseFragment;

public final class FragmentInjector {
    public static void injectNavigator(BaseFragment instance, Navigation navigator) {
        instance.navigation = navigator;
    }
}
