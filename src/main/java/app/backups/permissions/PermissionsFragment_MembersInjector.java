package app.backups.permissions;

/**
 * Sets the @Inject fields of PermissionsFragment that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class PermissionsFragment_MembersInjector {
    private PermissionsFragment_MembersInjector() {
    }

    public static void injectPermissionsCheckInteractor(PermissionsFragment instance, PermissionsCheckInteractor permissionsCheckInteractor) {
        instance.permissionsCheckInteractor = permissionsCheckInteractor;
    }
}
