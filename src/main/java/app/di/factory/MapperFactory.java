/*
 * Supplies the AccountApi that DestinationModule.provideAuthorizationApi builds from a Retrofit,
 * with a null result rejected.
 */
package app.di.factory;

import app.api3.AccountApi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import retrofit2.Retrofit;
import javax.inject.Provider;

/**
 * Builds AccountApi from a Retrofit via provideAuthorizationApi. jsonProvider holds that Retrofit.
 */
public final class MapperFactory implements Factory<AccountApi> {
    private final DestinationModule module;
    /**
     * ApiClientFactory also takes a Provider<Retrofit>. Each factory reads its own provider, so
     * the two may be given the same Retrofit or different ones.
     */
    private final Provider<Retrofit> jsonProvider;

    public MapperFactory(DestinationModule m, Provider<Retrofit> j) {
		this.module = m;
        this.jsonProvider = j;
    }

    public static MapperFactory create(DestinationModule m,
                                       Provider<Retrofit> j) {
        return new MapperFactory(m, j);
    }

    public static AccountApi provideMapper(DestinationModule instance,
                                           Retrofit json) {
        return Preconditions.checkNotNull(instance.provideAuthorizationApi(json),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public AccountApi get() {
        // RepositoryFactory takes a Provider<AccountApi>, so an api from here can feed
        // AuthResolver construction.
        return provideMapper(module, jsonProvider.get());
    }
}
