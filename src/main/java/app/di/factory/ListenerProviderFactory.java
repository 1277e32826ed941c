/*
 * Adapts DestinationModule.provideConverterApi into a Dagger Factory for DeviceStatusApi. The
 * static create wraps the constructor, and the static provideListener carries the call and null
 * check, so the same path serves both get() and direct callers.
 */
package app.di.factory;

import cloud.ellazo.DeviceStatusApi;
import retrofit2.Retrofit;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Each get() obtains a Retrofit from the provider and builds a DeviceStatusApi with
 * provideConverterApi. No instance is kept between calls.
 */
public final class ListenerProviderFactory implements Factory<DeviceStatusApi> {
    private final DestinationModule module;
    private final Provider<Retrofit> providerProvider;

    public ListenerProviderFactory(DestinationModule module, Provider<Retrofit> providerProvider) {
        this.module = module;
        this.providerProvider = providerProvider;

    }


    @Override
    public DeviceStatusApi get() {
        return provideListener(module, providerProvider.get());
    }

    public static ListenerProviderFactory create(DestinationModule module, Provider<Retrofit> providerProvider) {
        return new ListenerProviderFactory(module, providerProvider);
    }

    /**
     * A null from provideConverterApi makes checkNotNull throw NullPointerException with the
     * message rather than handing null on.
     */
    public static DeviceStatusApi provideListener(DestinationModule instance, Retrofit provider) {
        return Preconditions.checkNotNull(instance.provideConverterApi(provider), "Cannot return null from a non-@Nullable @Provides method");
    }

}
