package app.backup.works;

import app.archive.BackupRepository;
import app.archive2.DestinationSettingsState;
import app.backup.control.BackupStatusController;
import app.backup.schedule.BackupWorkScheduler;
import app.backup.schedule.ScheduleConfigFactory;
import app.di.DestinationRepository;
import backup.protection.BackupWorkHandler;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new BackupWorksManager on every get() from the current values of its providers; the component
 * wraps it in DoubleCheck where one instance is shared.
 */
public final class BackupWorksManagerFactory implements Factory<BackupWorksManager> {
    private final Provider<BackupWorkScheduler> workSchedulerProvider;
    private final Provider<DestinationRepository> destinationManagerProvider;
    private final Provider<DestinationSettingsState> settingsInteractorProvider;
    private final Provider<BackupRepository> backupStateWatcherProvider;
    private final Provider<BackupStatusController> backupInfoMarkerProvider;
    private final Provider<BackupWorkHandler> backupWorkHandlerProvider;
    private final Provider<ScheduleConfigFactory> configProducerProvider;

    public BackupWorksManagerFactory(Provider<BackupWorkScheduler> workSchedulerProvider, Provider<DestinationRepository> destinationManagerProvider, Provider<DestinationSettingsState> settingsInteractorProvider, Provider<BackupRepository> backupStateWatcherProvider, Provider<BackupStatusController> backupInfoMarkerProvider, Provider<BackupWorkHandler> backupWorkHandlerProvider, Provider<ScheduleConfigFactory> configProducerProvider) {
        this.workSchedulerProvider = workSchedulerProvider;
        this.destinationManagerProvider = destinationManagerProvider;
        this.settingsInteractorProvider = settingsInteractorProvider;
        this.backupStateWatcherProvider = backupStateWatcherProvider;
        this.backupInfoMarkerProvider = backupInfoMarkerProvider;
        this.backupWorkHandlerProvider = backupWorkHandlerProvider;
        this.configProducerProvider = configProducerProvider;
    }

    @Override
    public BackupWorksManager get() {
        return newInstance(workSchedulerProvider.get(), destinationManagerProvider.get(), settingsInteractorProvider.get(), backupStateWatcherProvider.get(), backupInfoMarkerProvider.get(), backupWorkHandlerProvider.get(), configProducerProvider.get());
    }

    public static BackupWorksManagerFactory create(Provider<BackupWorkScheduler> workSchedulerProvider, Provider<DestinationRepository> destinationManagerProvider, Provider<DestinationSettingsState> settingsInteractorProvider, Provider<BackupRepository> backupStateWatcherProvider, Provider<BackupStatusController> backupInfoMarkerProvider, Provider<BackupWorkHandler> backupWorkHandlerProvider, Provider<ScheduleConfigFactory> configProducerProvider) {
        return new BackupWorksManagerFactory(workSchedulerProvider, destinationManagerProvider, settingsInteractorProvider, backupStateWatcherProvider, backupInfoMarkerProvider, backupWorkHandlerProvider, configProducerProvider);
    }

    public static BackupWorksManager newInstance(BackupWorkScheduler workScheduler, DestinationRepository destinationManager, DestinationSettingsState settingsInteractor, BackupRepository backupStateWatcher, BackupStatusController backupInfoMarker, BackupWorkHandler backupWorkHandler, ScheduleConfigFactory configProducer) {
        return new BackupWorksManager(workScheduler, destinationManager, settingsInteractor, backupStateWatcher, backupInfoMarker, backupWorkHandler, configProducer);
    }
}
