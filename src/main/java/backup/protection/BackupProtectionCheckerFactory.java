package backup.protection;

import app.archive2.DestinationSettingsState;
import app.backup.works.BackupWorksManager;
import app.di.DestinationRepository;
import app.notification.NotificationPresenter;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new BackupProtectionChecker on every get() from the current values of its providers; the component
 * wraps it in DoubleCheck where one instance is shared.
 */
public final class BackupProtectionCheckerFactory implements Factory<BackupProtectionChecker> {
    private final Provider<DestinationSettingsState> settingsInteractorProvider;
    private final Provider<DestinationRepository> destinationManagerProvider;
    private final Provider<NotificationPresenter> notificationsInteractorProvider;
    private final Provider<BackupWorksManager> backupWorksManagerProvider;

    public BackupProtectionCheckerFactory(Provider<DestinationSettingsState> settingsInteractorProvider, Provider<DestinationRepository> destinationManagerProvider, Provider<NotificationPresenter> notificationsInteractorProvider, Provider<BackupWorksManager> backupWorksManagerProvider) {
        this.settingsInteractorProvider = settingsInteractorProvider;
        this.destinationManagerProvider = destinationManagerProvider;
        this.notificationsInteractorProvider = notificationsInteractorProvider;
        this.backupWorksManagerProvider = backupWorksManagerProvider;
    }

    @Override
    public BackupProtectionChecker get() {
        return newInstance(settingsInteractorProvider.get(), destinationManagerProvider.get(), notificationsInteractorProvider.get(), backupWorksManagerProvider.get());
    }

    public static BackupProtectionCheckerFactory create(Provider<DestinationSettingsState> settingsInteractorProvider, Provider<DestinationRepository> destinationManagerProvider, Provider<NotificationPresenter> notificationsInteractorProvider, Provider<BackupWorksManager> backupWorksManagerProvider) {
        return new BackupProtectionCheckerFactory(settingsInteractorProvider, destinationManagerProvider, notificationsInteractorProvider, backupWorksManagerProvider);
    }

    public static BackupProtectionChecker newInstance(DestinationSettingsState settingsInteractor, DestinationRepository destinationManager, NotificationPresenter notificationsInteractor, BackupWorksManager backupWorksManager) {
        return new BackupProtectionChecker(settingsInteractor, destinationManager, notificationsInteractor, backupWorksManager);
    }
}
