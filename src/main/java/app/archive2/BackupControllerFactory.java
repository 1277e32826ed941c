package app.archive2;

import app.di.DestinationRepository;
import app.sync2.DestinationSync;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new BackupController on every get() from the current values of its providers; the component
 * wraps it in DoubleCheck where one instance is shared.
 */
public final class BackupControllerFactory implements Factory<BackupController> {
    private final Provider<DestinationRepository> destinationManagerProvider;
    private final Provider<DestinationSync> schedulerProvider;
    private final Provider<ArchiveDeviceLoader> lastBackupInteractorProvider;

    public BackupControllerFactory(Provider<DestinationRepository> destinationManagerProvider, Provider<DestinationSync> schedulerProvider, Provider<ArchiveDeviceLoader> lastBackupInteractorProvider) {
        this.destinationManagerProvider = destinationManagerProvider;
        this.schedulerProvider = schedulerProvider;
        this.lastBackupInteractorProvider = lastBackupInteractorProvider;
    }

    @Override
    public BackupController get() {
        return newInstance(destinationManagerProvider.get(), schedulerProvider.get(), lastBackupInteractorProvider.get());
    }

    public static BackupControllerFactory create(Provider<DestinationRepository> destinationManagerProvider, Provider<DestinationSync> schedulerProvider, Provider<ArchiveDeviceLoader> lastBackupInteractorProvider) {
        return new BackupControllerFactory(destinationManagerProvider, schedulerProvider, lastBackupInteractorProvider);
    }

    public static BackupController newInstance(DestinationRepository destinationManager, DestinationSync scheduler, ArchiveDeviceLoader lastBackupInteractor) {
        return new BackupController(destinationManager, scheduler, lastBackupInteractor);
    }
}
