package app.qrscanner;

import app.discovery.ServiceDiscovery;

/**
 * Sets the @Inject fields of DiscoverPresenter that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class DiscoverPresenter_MembersInjector {
    private DiscoverPresenter_MembersInjector() {
    }

    public static void injectDiscoverySource(DiscoverPresenter instance, ServiceDiscovery discoveryService) {
        instance.discoveryService = discoveryService;
    }
}
