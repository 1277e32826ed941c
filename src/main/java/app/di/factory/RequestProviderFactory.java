/*
 * Supplies the ResourceOriginStore binding by passing a DatabaseOriginStore from a Provider to
 * DestinationModule.provideServerStorage. Each get() asks the provider and the module again and
 * keeps nothing, and the static provideRequest lets the same call run without an instance.
 */
package app.di.factory;

import app.archive.DatabaseOriginStore;
import app.archive.ResourceOriginStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class RequestProviderFactory implements Factory<ResourceOriginStore> {
    private final DestinationModule module;
    private final Provider<DatabaseOriginStore> providerProvider;

    public RequestProviderFactory(DestinationModule module, Provider<DatabaseOriginStore> providerProvider) {
        this.module = module;
        this.providerProvider = providerProvider;

    }

    @Override
    public ResourceOriginStore get() {
        return provideRequest(module, providerProvider.get());
    }

    public static RequestProviderFactory create(DestinationModule module, Provider<DatabaseOriginStore> providerProvider) {
        return new RequestProviderFactory(module, providerProvider);
    }

    /**
     * If provideServerStorage returns null, checkNotNull throws NullPointerException with the
     * message.
     */
    public static ResourceOriginStore provideRequest(DestinationModule instance, DatabaseOriginStore provider) {
        return Preconditions.checkNotNull(instance.provideServerStorage(provider), "Cannot return null from a non-@Nullable @Provides method");
    }

}
