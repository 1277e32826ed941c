package app.di.factory;

import app.api3.AccountApi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import fj.t_2;
import javax.inject.Provider;

/**
 * Builds AccountApi from a t_2 via provideAuthorizationApi. jsonProvider holds that t_2.
 */
public final class MapperFactory implements Factory<AccountApi> {
    private final DestinationModule module;
    private final Provider<t_2> jsonProvider;

    public MapperFactory(DestinationModule m, Provider<t_2> j) {
		this.module = m;
        this.jsonProvider = j;
    }

    public static MapperFactory create(DestinationModule m,
                                       Provider<t_2> j) {
        return new MapperFactory(m, j);
    }

    /**
     * Throws NullPointerException on a null result.
     */
    public static AccountApi provideMapper(DestinationModule instance,
                                           t_2 json) {
        return Preconditions.checkNotNull(instance.provideAuthorizationApi(json),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public AccountApi get() {
        return provideMapper(module, jsonProvider.get());
    }
}
