/*
 * Supplies an AuthResolver from DestinationModule.provideAuthorization, which takes a
 * ResourceOriginStore and an AccountApi. get() reads the store provider before the AccountApi
 * provider and hands both to the static provideRepository, which rejects a null result.
 */
package app.di.factory;

import app.archive.ResourceOriginStore;
import app.auth.AuthResolver;
import app.api3.AccountApi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class RepositoryFactory implements Factory<AuthResolver> {
    private final DestinationModule module;
    private final Provider<ResourceOriginStore> dataStoreProvider;
    /**
     * Source of the AccountApi input; MapperFactory supplies that type from a Retrofit.
     */
    private final Provider<AccountApi> mapperProvider;

    public RepositoryFactory(DestinationModule m,
                             Provider<ResourceOriginStore> d,
                             Provider<AccountApi> mapper) {
		this.module = m;
        this.dataStoreProvider = d;
        this.mapperProvider = mapper;
    }

    public static RepositoryFactory create(DestinationModule m,
                                           Provider<ResourceOriginStore> d,
                                           Provider<AccountApi> mapper) {
        return new RepositoryFactory(m, d, mapper);
    }

    public static AuthResolver provideRepository(
            DestinationModule instance, ResourceOriginStore dataStore,
            AccountApi mapper) {
        return Preconditions.checkNotNull(instance.provideAuthorization(dataStore, mapper),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public AuthResolver get() {
        // If the store provider throws, the AccountApi provider is not read and the module is not
        // called.
        return provideRepository(module, dataStoreProvider.get(), mapperProvider.get());
    }
}
