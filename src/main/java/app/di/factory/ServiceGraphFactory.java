/*
 * Supplies an AccountInfoResolver by collecting an AuthSession, DeviceInfo, AmsResolver,
 * PlatformResolver and BackupPermissionApi and passing them to DestinationModule.provideOperation.
 * get() reads all five providers, then the static provideServiceGraph calls the module and rejects
 * a null result.
 */
package app.di.factory;

import app.auth.AuthSession;
import app.statusreporter.AccountInfoResolver;
import app.statusreporter.PlatformResolver;
import app.statusreporter.AmsResolver;
import cloud.ellazo.BackupPermissionApi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import device.DeviceInfo;
import javax.inject.Provider;

/**
 * Supplies AccountInfoResolver from five dependencies via provideOperation. storeProvider supplies
 * the AmsResolver, sessionProvider the DeviceInfo and routerProvider the BackupPermissionApi.
 */
public final class ServiceGraphFactory implements Factory<AccountInfoResolver> {
    private final DestinationModule module;
    /**
     * Source of the AuthSession, passed first. BindingFactory and RepositoryBindingFactory both
     * produce this type.
     */
    private final Provider<AuthSession> bindingProvider;
    private final Provider<DeviceInfo> sessionProvider;
    private final Provider<AmsResolver> storeProvider;
    /**
     * Supplies the PlatformResolver, passed fourth.
     */
    private final Provider<PlatformResolver> clientProvider;
    /**
     * Source of the BackupPermissionApi, passed last; ApiClientFactory produces this type from a
     * Retrofit.
     */
    private final Provider<BackupPermissionApi> routerProvider;

    /**
     * Parameter order is AuthSession, DeviceInfo, AmsResolver, PlatformResolver,
     * BackupPermissionApi. create(), provideServiceGraph and get() all follow this order.
     */
    public ServiceGraphFactory(DestinationModule m, Provider<AuthSession> b,
                               Provider<DeviceInfo> s, Provider<AmsResolver> c,
                               Provider<PlatformResolver> client,
                               Provider<BackupPermissionApi> r) {
		this.module = m;
        this.bindingProvider = b;
        this.sessionProvider = s;
        this.storeProvider = c;
        this.clientProvider = client;
        this.routerProvider = r;
    }

    public static ServiceGraphFactory create(DestinationModule m,
                                             Provider<AuthSession> b,
                                             Provider<DeviceInfo> s,
                                             Provider<AmsResolver> c,
                                             Provider<PlatformResolver> client,
                                             Provider<BackupPermissionApi> r) {
        return new ServiceGraphFactory(m, b, s, c, client, r);
    }

    public static AccountInfoResolver provideServiceGraph(
            DestinationModule instance, AuthSession binding, DeviceInfo session,
            AmsResolver collector, PlatformResolver client, BackupPermissionApi router) {
        // The parameter names are positional only: collector holds the AmsResolver and session the
        // DeviceInfo, and provideOperation receives them in that declared order.
        return Preconditions.checkNotNull(instance.provideOperation(binding, session, collector, client, router),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public AccountInfoResolver get() {
        // Providers are read left to right. If any throws, the rest are skipped and
        // provideOperation is not called.
        return provideServiceGraph(module, bindingProvider.get(), sessionProvider.get(),
                storeProvider.get(), clientProvider.get(), routerProvider.get());
    }
}
