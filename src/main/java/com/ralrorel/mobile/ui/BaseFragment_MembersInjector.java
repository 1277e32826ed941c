package com.ralrorel.mobile.ui;

import app.backups.flow.Navigation;

/**
 * Sets the @Inject fields of BaseFragment that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class BaseFragment_MembersInjector {
    private BaseFragment_MembersInjector() {
    }

    public static void injectRouter(BaseFragment instance, Navigation navigation) {
        instance.navigation = navigation;
    }
}
