/*
 * Supplies a BackupPermissionApi by handing a Retrofit to DestinationModule.provideAmsDeviceApi.
 * The static create and provideApiClient let callers build the factory or the value without going
 * through the graph, and get() joins the two.
 */
package app.di.factory;

import cloud.ellazo.BackupPermissionApi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import retrofit2.Retrofit;
import javax.inject.Provider;

/**
 * Builds BackupPermissionApi by passing a Retrofit to provideAmsDeviceApi. The Retrofit is taken from
 * clientProvider on every get().
 */
public final class ApiClientFactory implements Factory<BackupPermissionApi> {
    private final DestinationModule module;
    /**
     * Held as a Provider, so building this factory does not build a Retrofit.
     */
    private final Provider<Retrofit> clientProvider;

    public ApiClientFactory(DestinationModule m, Provider<Retrofit> c) {
		this.module = m;
        this.clientProvider = c;
    }

    public static ApiClientFactory create(DestinationModule m,
                                          Provider<Retrofit> c) {
        return new ApiClientFactory(m, c);
    }

    public static BackupPermissionApi provideApiClient(DestinationModule instance,
                                                       Retrofit client) {
        // A null from the module becomes a NullPointerException with this message. Callers
        // therefore get either a non-null api or an exception.
        return Preconditions.checkNotNull(instance.provideAmsDeviceApi(client),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public BackupPermissionApi get() {
        return provideApiClient(module, clientProvider.get());
    }
}
