package app.backups.flow;

import app.archive2.DestinationDiscovery;
import app.di.DestinationRepository;

/**
 * Sets the @Inject fields of MainNavigator that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class MainNavigator_MembersInjector {
    private MainNavigator_MembersInjector() {
    }

    public static void injectDestinationRepository(MainNavigator instance, DestinationRepository settings) {
        instance.settings = settings;
    }

    public static void injectDeviceInfo(MainNavigator instance, DestinationDiscovery destinationInteractor) {
        instance.destinationInteractor = destinationInteractor;
    }
}
