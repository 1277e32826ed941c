package app.di.factory;

import cloud.ellazo.DeviceStatusApi;
import fj.Client;
import td.Factory;
import td.Preconditions;
import ve.Provider;

/**
 * Each get() obtains a Client from the provider and builds a DeviceStatusApi with
 * provideConverterApi. No instance is kept between calls.
 */
public final class ListenerProviderFactory implements Factory<DeviceStatusApi> {
    private final DestinationModule module;
    private final Provider<Client> providerProvider;

    public ListenerProviderFactory(DestinationModule module, Provider<Client> providerProvider) {
        this.module = module;
        this.providerProvider = providerProvider;

    }


    @Override
    public DeviceStatusApi get() {
        return provideListener(module, providerProvider.get());
    }

    public static ListenerProviderFactory create(DestinationModule module, Provider<Client> providerProvider) {
        return new ListenerProviderFactory(module, providerProvider);
    }

    /**
     * A null from provideConverterApi is rejected by the not-null check.
     */
    public static DeviceStatusApi provideListener(DestinationModule instance, Client provider) {
        return Preconditions.checkNotNull(instance.provideConverterApi(provider), "Cannot return null from a non-@Nullable @Provides method");
    }

}
