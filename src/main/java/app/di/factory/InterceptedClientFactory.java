/*
 * Supplies an OkHttpClient produced by NetworkSecurityModule.provideAuthenticatedClient from a
 * starting OkHttpClient, a HeaderInterceptor, a JwtInterceptor and a TokenAuthenticator. get()
 * reads the four providers in that order and passes the values to the static
 * provideInterceptedClient, which calls the module and rejects a null result. The factory keeps no
 * client between calls.
 */
package app.di.factory;

import app.network.TokenAuthenticator;
import app.network.HeaderInterceptor;
import app.network.JwtInterceptor;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

/**
 * Derives a OkHttpClient from an existing OkHttpClient plus cache, JWT and auth interceptors via addAuthentication.
 * loggerProvider holds the JwtInterceptor.
 */
public final class InterceptedClientFactory implements Factory<OkHttpClient> {
    private final NetworkSecurityModule module;
    /**
     * Provides the starting OkHttpClient that the module builds on; it is passed first.
     */
    private final Provider<OkHttpClient> contextProvider;
    /**
     * Source of the HeaderInterceptor, passed second.
     */
    private final Provider<HeaderInterceptor> cacheProvider;
    private final Provider<JwtInterceptor> loggerProvider;
    /**
     * Source of the TokenAuthenticator, passed last.
     */
    private final Provider<TokenAuthenticator> authProvider;

    public InterceptedClientFactory(
            NetworkSecurityModule m, Provider<OkHttpClient> c,
            Provider<HeaderInterceptor> cache, Provider<JwtInterceptor> l, Provider<TokenAuthenticator> a) {
		this.module = m;
        this.contextProvider = c;
        this.cacheProvider = cache;
        this.loggerProvider = l;
        this.authProvider = a;
    }

    public static InterceptedClientFactory create(
            NetworkSecurityModule m, Provider<OkHttpClient> c,
            Provider<HeaderInterceptor> cache, Provider<JwtInterceptor> l, Provider<TokenAuthenticator> a) {
        return new InterceptedClientFactory(m, c, cache, l, a);
    }

    /**
     * Argument order is OkHttpClient, cache, JWT, auth. A null result throws NullPointerException.
     */
    public static OkHttpClient provideInterceptedClient(
            NetworkSecurityModule instance, OkHttpClient context, HeaderInterceptor cache,
            JwtInterceptor logger, TokenAuthenticator auth) {
        return Preconditions.checkNotNull(instance.provideAuthenticatedClient(context, cache, logger, auth),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public OkHttpClient get() {
        // Providers are read left to right. If one throws, those after it are not read and the
        // module is not called.
        return provideInterceptedClient(module, contextProvider.get(),
                cacheProvider.get(), loggerProvider.get(),
                authProvider.get());
    }
}
