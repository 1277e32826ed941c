/*
 * Turns DestinationModule.providePlatformApiV2 into a Dagger Factory for UserApi, with its
 * Retrofit drawn from a Provider. Both get() and direct callers of the static provideConfig go
 * through the same null check.
 */
package app.di.factory;

import cloud.ellazo.UserApi;
import retrofit2.Retrofit;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Every get() takes a Retrofit from its provider and builds a UserApi through providePlatformApiV2.
 * Results are not cached.
 */
public final class ConfigProviderFactory implements Factory<UserApi> {
    private final DestinationModule module;
    private final Provider<Retrofit> providerProvider;

    public ConfigProviderFactory(DestinationModule module, Provider<Retrofit> providerProvider) {
        this.module = module;
        this.providerProvider = providerProvider;

    }


    @Override
    public UserApi get() {
        // The Retrofit is requested from providerProvider on every call, so whether calls share
        // one Retrofit depends on how that provider is bound.
        return provideConfig(module, providerProvider.get());
    }

    public static ConfigProviderFactory create(DestinationModule module, Provider<Retrofit> providerProvider) {
        return new ConfigProviderFactory(module, providerProvider);
    }

    /**
     * A null from providePlatformApiV2 makes checkNotNull throw NullPointerException with the
     * message.
     */
    public static UserApi provideConfig(DestinationModule instance, Retrofit provider) {
        return Preconditions.checkNotNull(instance.providePlatformApiV2(provider), "Cannot return null from a non-@Nullable @Provides method");
    }

}
