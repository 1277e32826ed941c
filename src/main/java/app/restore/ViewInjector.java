/*
 * Static setters that each write one dependency into a field of a BackupDestinationFragment. No
 * method checks for null or an existing value, so a later call simply overwrites the field. The
 * parameter names do not match the fields they fill, for example a DestinationUnlinker named
 * settings lands in unlinkInteractor.
 */
package app.restore;

import app.archive.BackupRepository;
import app.archive2.ArchiveBackupManager;
import app.archive2.ArchiveDeviceLoader;
import app.archive2.BackupController;
import app.archive2.DestinationDiscovery;
import app.archive2.DestinationSettingsState;
import app.archive2.RestoreScheduler;
import app.backup.works.BackupWorksFacade;
import app.destination.DestinationUnlinker;
import app.di.DestinationRepository;
import archive.ArchiveRemover;

public final class ViewInjector {

    public static void injectPresenter(BackupDestinationFragment instance, ArchiveRemover presenter) {
        instance.archiveInteractor = presenter;
    }

    /**
     * The router parameter is a BackupController stored in deviceRegistry; go by parameter type
     * and field, not by method or parameter name, when adding or changing a setter here.
     */
    public static void injectRouter(BackupDestinationFragment instance, BackupController router) {
        instance.deviceRegistry = router;
    }

    public static void injectLoader(BackupDestinationFragment instance, ArchiveBackupManager loader) {
        instance.backupPlanInteractor = loader;
    }

    public static void injectAdapter(BackupDestinationFragment instance, BackupRepository adapter) {
        instance.backupStateWatcher = adapter;
    }

    public static void injectTracker(BackupDestinationFragment instance, BackupWorksFacade tracker) {
        instance.continuousBackupEngine = tracker;
    }

    public static void injectConfig(BackupDestinationFragment instance, DestinationRepository config) {
        instance.destinationManager = config;
    }

    public static void injectStore(BackupDestinationFragment instance, ArchiveDeviceLoader store) {
        instance.lastBackupInteractor = store;
    }

    public static void injectHelper(BackupDestinationFragment instance, DestinationDiscovery helper) {
        instance.newDestinationInteractor = helper;
    }

    /**
     * A RestoreScheduler named formatter fills restoreInteractor; like every setter here it
     * touches only that one field.
     */
    public static void injectFormatter(BackupDestinationFragment instance, RestoreScheduler formatter) {
        instance.restoreInteractor = formatter;
    }

    public static void injectRenderer(BackupDestinationFragment instance, DestinationSettingsState renderer) {
        instance.settingsInteractor = renderer;
    }

    public static void injectSettings(BackupDestinationFragment instance, DestinationUnlinker settings) {
        instance.unlinkInteractor = settings;
    }
}
