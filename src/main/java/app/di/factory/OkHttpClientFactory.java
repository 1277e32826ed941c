/*
 * Supplies an OkHttpClient built by NetworkSecurityModule.configureClient from eight inputs. get()
 * reads each provider in turn, starting with the base client, and passes the values in constructor
 * order to the static provideOkHttpClient, which calls the module and rejects a null result. The
 * constructor, create() and provideOkHttpClient share one parameter order, so a change to
 * configureClient's signature has to be carried through all three and get().
 */
package app.di.factory;

import app.archive.ResourceOriginStore;
import app.network.DiscoveredInterceptor;
import app.network.OriginInterceptor;
import app.network.TimeoutConfig;
import app.network.TimeoutInterceptor;
import app.network.UserAgentInterceptor;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import javax.net.ssl.HostnameVerifier;
import okhttp3.OkHttpClient;

/**
 * Derives a OkHttpClient through configureClient. Its inputs are another OkHttpClient plus timeout, DNS,
 * certificate, hostname-verifier, interceptor and ResourceOriginStore dependencies. authProvider
 * holds the TimeoutConfig, cookieProvider the TimeoutInterceptor and loggerProvider the
 * UserAgentInterceptor.
 */
public final class OkHttpClientFactory implements Factory<OkHttpClient> {
    private final NetworkSecurityModule module;
    /**
     * Base client, handed first to configureClient.
     */
    private final Provider<OkHttpClient> contextProvider;
    private final Provider<TimeoutConfig> authProvider;
    /**
     * Supplies the OriginInterceptor, the third argument.
     */
    private final Provider<OriginInterceptor> dnsProvider;
    /**
     * Supplies the DiscoveredInterceptor, the fourth argument.
     */
    private final Provider<DiscoveredInterceptor> certProvider;
    /**
     * The javax.net.ssl HostnameVerifier, passed fifth.
     */
    private final Provider<HostnameVerifier> hostnameVerifierProvider;
    private final Provider<TimeoutInterceptor> cookieProvider;
    private final Provider<UserAgentInterceptor> loggerProvider;
    /**
     * ResourceOriginStore, the last argument; RepositoryFactory draws on a provider of the same
     * type.
     */
    private final Provider<ResourceOriginStore> dataStoreProvider;

    /**
     * Each parameter is stored one-to-one in the field of the same type, in the order declared.
     */
    public OkHttpClientFactory(NetworkSecurityModule m,
                               Provider<OkHttpClient> c,
                               Provider<TimeoutConfig> a,
                               Provider<OriginInterceptor> d, Provider<DiscoveredInterceptor> cert,
                               Provider<HostnameVerifier> h,
                               Provider<TimeoutInterceptor> cookie,
                               Provider<UserAgentInterceptor> l,
                               Provider<ResourceOriginStore> dataStore) {
		this.module = m;
        this.contextProvider = c;
        this.authProvider = a;
        this.dnsProvider = d;
        this.certProvider = cert;
        this.hostnameVerifierProvider = h;
        this.cookieProvider = cookie;
        this.loggerProvider = l;
        this.dataStoreProvider = dataStore;
    }

    public static OkHttpClientFactory create(NetworkSecurityModule m,
                                             Provider<OkHttpClient> c,
                                             Provider<TimeoutConfig> a,
                                             Provider<OriginInterceptor> d,
                                             Provider<DiscoveredInterceptor> cert,
                                             Provider<HostnameVerifier> h,
                                             Provider<TimeoutInterceptor> cookie,
                                             Provider<UserAgentInterceptor> l,
                                             Provider<ResourceOriginStore> dataStore) {
        return new OkHttpClientFactory(m, c, a, d, cert, h, cookie, l, dataStore);
    }

    public static OkHttpClient provideOkHttpClient(
            NetworkSecurityModule instance, OkHttpClient context, TimeoutConfig auth,
            OriginInterceptor dns, DiscoveredInterceptor cert, HostnameVerifier hostnameVerifier,
            TimeoutInterceptor cookie, UserAgentInterceptor logger,
            ResourceOriginStore dataStore) {
        // The module receives the values in exactly the order get() read them, and any exception
        // it throws propagates unchanged.
        return Preconditions.checkNotNull(instance.configureClient(context, auth, dns, cert, hostnameVerifier,
                cookie, logger, dataStore),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public OkHttpClient get() {
        // Providers are read left to right. An exception from any of them stops get() before the
        // module is called.
        return provideOkHttpClient(module, contextProvider.get(),
                authProvider.get(), dnsProvider.get(),
                certProvider.get(), hostnameVerifierProvider.get(),
                cookieProvider.get(), loggerProvider.get(), dataStoreProvider.get());
    }
}
