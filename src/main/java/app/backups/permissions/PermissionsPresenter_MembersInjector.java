package app.backups.permissions;

import app.backups.composite.ConnectionChecker;

/**
 * Sets the @Inject fields of PermissionsPresenter that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class PermissionsPresenter_MembersInjector {
    private PermissionsPresenter_MembersInjector() {
    }

    public static void injectConnectionChecker(PermissionsPresenter instance, ConnectionChecker noSuitableConnectionQuickFix) {
        instance.noSuitableConnectionQuickFix = noSuitableConnectionQuickFix;
    }

    public static void injectPermissionsCheckInteractor(PermissionsPresenter instance, PermissionsCheckInteractor permissionsCheckInteractor) {
        instance.permissionsCheckInteractor = permissionsCheckInteractor;
    }
}
