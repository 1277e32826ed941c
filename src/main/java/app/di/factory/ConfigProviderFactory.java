package app.di.factory;

import cloud.ellazo.UserApi;
import fj.Client;
import td.Factory;
import td.Preconditions;
import ve.Provider;

/**
 * Every get() takes a Client from its provider and builds a UserApi through providePlatformApiV2.
 * Results are not cached.
 */
public final class ConfigProviderFactory implements Factory<UserApi> {
    private final DestinationModule module;
    private final Provider<Client> providerProvider;

    public ConfigProviderFactory(DestinationModule module, Provider<Client> providerProvider) {
        this.module = module;
        this.providerProvider = providerProvider;

    }


    @Override
    public UserApi get() {
        return provideConfig(module, providerProvider.get());
    }

    public static ConfigProviderFactory create(DestinationModule module, Provider<Client> providerProvider) {
        return new ConfigProviderFactory(module, providerProvider);
    }

    /**
     * A null from providePlatformApiV2 is rejected by the not-null check.
     */
    public static UserApi provideConfig(DestinationModule instance, Client provider) {
        return Preconditions.checkNotNull(instance.providePlatformApiV2(provider), "Cannot return null from a non-@Nullable @Provides method");
    }

}
