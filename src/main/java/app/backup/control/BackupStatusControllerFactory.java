package app.backup.control;

import app.archive2.DestinationSettingsState;
import app.di.DestinationRepository;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new BackupStatusController on every get() from the current values of its providers; the component
 * wraps it in DoubleCheck where one instance is shared.
 */
public final class BackupStatusControllerFactory implements Factory<BackupStatusController> {
    private final Provider<DestinationRepository> destinationManagerProvider;
    private final Provider<DestinationSettingsState> settingsInteractorProvider;

    public BackupStatusControllerFactory(Provider<DestinationRepository> destinationManagerProvider, Provider<DestinationSettingsState> settingsInteractorProvider) {
        this.destinationManagerProvider = destinationManagerProvider;
        this.settingsInteractorProvider = settingsInteractorProvider;
    }

    @Override
    public BackupStatusController get() {
        return newInstance(destinationManagerProvider.get(), settingsInteractorProvider.get());
    }

    public static BackupStatusControllerFactory create(Provider<DestinationRepository> destinationManagerProvider, Provider<DestinationSettingsState> settingsInteractorProvider) {
        return new BackupStatusControllerFactory(destinationManagerProvider, settingsInteractorProvider);
    }

    public static BackupStatusController newInstance(DestinationRepository destinationManager, DestinationSettingsState settingsInteractor) {
        return new BackupStatusController(destinationManager, settingsInteractor);
    }
}
