package app.archive2;

import app.archive.BackupSettings;
import app.di.DestinationRepository;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new DestinationSettingsState on every get() from the current values of its providers; the component
 * wraps it in DoubleCheck where one instance is shared.
 */
public final class DestinationSettingsStateFactory implements Factory<DestinationSettingsState> {
    private final Provider<DestinationRepository> destinationManagerProvider;
    private final Provider<BackupSettings> settingsProvider;

    public DestinationSettingsStateFactory(Provider<DestinationRepository> destinationManagerProvider, Provider<BackupSettings> settingsProvider) {
        this.destinationManagerProvider = destinationManagerProvider;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public DestinationSettingsState get() {
        return newInstance(destinationManagerProvider.get(), settingsProvider.get());
    }

    public static DestinationSettingsStateFactory create(Provider<DestinationRepository> destinationManagerProvider, Provider<BackupSettings> settingsProvider) {
        return new DestinationSettingsStateFactory(destinationManagerProvider, settingsProvider);
    }

    public static DestinationSettingsState newInstance(DestinationRepository destinationManager, BackupSettings settings) {
        return new DestinationSettingsState(destinationManager, settings);
    }
}
