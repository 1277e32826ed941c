package app.backup.works;

import app.backup.control.BackupStatusController;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new BackupWorksFacade on every get() from the current values of its providers; the component
 * wraps it in DoubleCheck where one instance is shared.
 */
public final class BackupWorksFacadeFactory implements Factory<BackupWorksFacade> {
    private final Provider<BackupWorksManager> backupWorksManagerProvider;
    private final Provider<BackupStatusController> backupInfoMarkerProvider;

    public BackupWorksFacadeFactory(Provider<BackupWorksManager> backupWorksManagerProvider, Provider<BackupStatusController> backupInfoMarkerProvider) {
        this.backupWorksManagerProvider = backupWorksManagerProvider;
        this.backupInfoMarkerProvider = backupInfoMarkerProvider;
    }

    @Override
    public BackupWorksFacade get() {
        return newInstance(backupWorksManagerProvider.get(), backupInfoMarkerProvider.get());
    }

    public static BackupWorksFacadeFactory create(Provider<BackupWorksManager> backupWorksManagerProvider, Provider<BackupStatusController> backupInfoMarkerProvider) {
        return new BackupWorksFacadeFactory(backupWorksManagerProvider, backupInfoMarkerProvider);
    }

    public static BackupWorksFacade newInstance(BackupWorksManager backupWorksManager, BackupStatusController backupInfoMarker) {
        return new BackupWorksFacade(backupWorksManager, backupInfoMarker);
    }
}
