package app.di.factory;

import app.network.AuthInterceptor;
import app.network.CacheInterceptor;
import app.network.JwtInterceptor;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import li.z_2;

/**
 * Derives a z_2 from an existing z_2 plus cache, JWT and auth interceptors via addAuthentication.
 * loggerProvider holds the JwtInterceptor.
 */
public final class InterceptedClientFactory implements Factory<z_2> {
    private final NetworkSecurityModule module;
    private final Provider<z_2> contextProvider;
    private final Provider<CacheInterceptor> cacheProvider;
    private final Provider<JwtInterceptor> loggerProvider;
    private final Provider<AuthInterceptor> authProvider;

    public InterceptedClientFactory(
            NetworkSecurityModule m, Provider<z_2> c,
            Provider<CacheInterceptor> cache, Provider<JwtInterceptor> l, Provider<AuthInterceptor> a) {
		this.module = m;
        this.contextProvider = c;
        this.cacheProvider = cache;
        this.loggerProvider = l;
        this.authProvider = a;
    }

    public static InterceptedClientFactory create(
            NetworkSecurityModule m, Provider<z_2> c,
            Provider<CacheInterceptor> cache, Provider<JwtInterceptor> l, Provider<AuthInterceptor> a) {
        return new InterceptedClientFactory(m, c, cache, l, a);
    }

    /**
     * Argument order is z_2, cache, JWT, auth. A null result throws NullPointerException.
     */
    public static z_2 provideInterceptedClient(
            NetworkSecurityModule instance, z_2 context, CacheInterceptor cache,
            JwtInterceptor logger, AuthInterceptor auth) {
        return Preconditions.checkNotNull(instance.addAuthentication(context, cache, logger, auth),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public z_2 get() {
        // Providers resolve in that same order on every call.
        return provideInterceptedClient(module, contextProvider.get(),
                cacheProvider.get(), loggerProvider.get(),
                authProvider.get());
    }
}
