package app.backups.composite;

import app.archive2.DestinationSettingsState;
import app.backup.works.BackupWorksFacade;
import app.backups.permissions.PermissionsCheckInteractor;
import battery.BatteryOptimizationInteractor;
import permissions.hibernation.PermAutoResetAppHibernationInteractor;

/**
 * Sets the @Inject fields of CompositeBackupsListFragment that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class CompositeBackupsListFragment_MembersInjector {
    private CompositeBackupsListFragment_MembersInjector() {
    }

    public static void injectPermissionsCheckInteractor(CompositeBackupsListFragment instance, PermissionsCheckInteractor settingsStore) {
        instance.settingsStore = settingsStore;
    }

    public static void injectSettingsState(CompositeBackupsListFragment instance, DestinationSettingsState resourceProvider) {
        instance.resourceProvider = resourceProvider;
    }

    public static void injectBatteryOptimizationInteractor(CompositeBackupsListFragment instance, BatteryOptimizationInteractor batteryOptimizationInteractor) {
        instance.batteryOptimizationInteractor = batteryOptimizationInteractor;
    }

    public static void injectHibernationInteractor(CompositeBackupsListFragment instance, PermAutoResetAppHibernationInteractor permAutoResetAppHibernationInteractor) {
        instance.permAutoResetAppHibernationInteractor = permAutoResetAppHibernationInteractor;
    }

    public static void injectBackupWorksFacade(CompositeBackupsListFragment instance, BackupWorksFacade analyticsTracker) {
        instance.analyticsTracker = analyticsTracker;
    }
}
