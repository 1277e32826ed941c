package app.di.factory;

import cloud.ellazo.BackupPermissionApi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import fj.t_2;
import javax.inject.Provider;

/**
 * Builds BackupPermissionApi by passing a t_2 to provideAmsDeviceApi. The t_2 is taken from
 * clientProvider on every get().
 */
public final class ApiClientFactory implements Factory<BackupPermissionApi> {
    private final DestinationModule module;
    private final Provider<t_2> clientProvider;

    public ApiClientFactory(DestinationModule m, Provider<t_2> c) {
		this.module = m;
        this.clientProvider = c;
    }

    public static ApiClientFactory create(DestinationModule m,
                                          Provider<t_2> c) {
        return new ApiClientFactory(m, c);
    }

    /**
     * Throws NullPointerException if the module returns null.
     */
    public static BackupPermissionApi provideApiClient(DestinationModule instance,
                                                       t_2 client) {
        return Preconditions.checkNotNull(instance.provideAmsDeviceApi(client),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public BackupPermissionApi get() {
        return provideApiClient(module, clientProvider.get());
    }
}
