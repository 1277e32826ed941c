package app.archive2;

import app.di.DestinationRepository;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new ArchiveDeviceLoader on every get() from the current values of its providers; the component
 * wraps it in DoubleCheck where one instance is shared.
 */
public final class ArchiveDeviceLoaderFactory implements Factory<ArchiveDeviceLoader> {
    private final Provider<DestinationRepository> destinationManagerProvider;

    public ArchiveDeviceLoaderFactory(Provider<DestinationRepository> destinationManagerProvider) {
        this.destinationManagerProvider = destinationManagerProvider;
    }

    @Override
    public ArchiveDeviceLoader get() {
        return newInstance(destinationManagerProvider.get());
    }

    public static ArchiveDeviceLoaderFactory create(Provider<DestinationRepository> destinationManagerProvider) {
        return new ArchiveDeviceLoaderFactory(destinationManagerProvider);
    }

    public static ArchiveDeviceLoader newInstance(DestinationRepository destinationManager) {
        return new ArchiveDeviceLoader(destinationManager);
    }
}
