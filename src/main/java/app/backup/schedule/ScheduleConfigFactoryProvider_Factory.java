package app.backup.schedule;

import app.archive2.DestinationSettingsState;
import app.backup.control.BackupStatusController;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new ScheduleConfigFactory on every get() from the current values of its providers; the component
 * wraps it in DoubleCheck where one instance is shared.
 */
public final class ScheduleConfigFactoryProvider_Factory implements Factory<ScheduleConfigFactory> {
    private final Provider<DestinationSettingsState> settingsInteractorProvider;
    private final Provider<BackupStatusController> backupInfoMarkerProvider;

    public ScheduleConfigFactoryProvider_Factory(Provider<DestinationSettingsState> settingsInteractorProvider, Provider<BackupStatusController> backupInfoMarkerProvider) {
        this.settingsInteractorProvider = settingsInteractorProvider;
        this.backupInfoMarkerProvider = backupInfoMarkerProvider;
    }

    @Override
    public ScheduleConfigFactory get() {
        return newInstance(settingsInteractorProvider.get(), backupInfoMarkerProvider.get());
    }

    public static ScheduleConfigFactoryProvider_Factory create(Provider<DestinationSettingsState> settingsInteractorProvider, Provider<BackupStatusController> backupInfoMarkerProvider) {
        return new ScheduleConfigFactoryProvider_Factory(settingsInteractorProvider, backupInfoMarkerProvider);
    }

    public static ScheduleConfigFactory newInstance(DestinationSettingsState settingsInteractor, BackupStatusController backupInfoMarker) {
        return new ScheduleConfigFactory(settingsInteractor, backupInfoMarker);
    }
}
