/*
 * Exposes DestinationModule.providePlatformApi as a Dagger Factory for GroupsApi. create is a
 * static shorthand for the constructor, and the static provideImageLoader holds the call so it can
 * also be used without a factory instance.
 */
package app.di.factory;

import cloud.ellazo.GroupsApi;
import retrofit2.Retrofit;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Each get() fetches a Retrofit from its provider and asks the module for a GroupsApi. Nothing is
 * cached between calls.
 */
public final class ImageLoaderProviderFactory implements Factory<GroupsApi> {
    private final DestinationModule module;
    private final Provider<Retrofit> providerProvider;

    public ImageLoaderProviderFactory(DestinationModule module, Provider<Retrofit> providerProvider) {
        this.module = module;
        this.providerProvider = providerProvider;

    }


    @Override
    public GroupsApi get() {
        return provideImageLoader(module, providerProvider.get());
    }

    public static ImageLoaderProviderFactory create(DestinationModule module, Provider<Retrofit> providerProvider) {
        return new ImageLoaderProviderFactory(module, providerProvider);
    }

    /**
     * If providePlatformApi returns null, checkNotNull throws NullPointerException with the
     * message, so get() never yields null.
     */
    public static GroupsApi provideImageLoader(DestinationModule instance, Retrofit provider) {
        return Preconditions.checkNotNull(instance.providePlatformApi(provider), "Cannot return null from a non-@Nullable @Provides method");
    }

}
