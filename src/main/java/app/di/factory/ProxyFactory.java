package app.di.factory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import retrofit2.Retrofit;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

/**
 * Derives a Retrofit from a OkHttpClient and an existing Retrofit via withClient. headerProvider holds the input Retrofit.
 */
public final class ProxyFactory implements Factory<Retrofit> {
    private final NetworkSecurityModule module;
    private final Provider<OkHttpClient> contextProvider;
    private final Provider<Retrofit> headerProvider;

    public ProxyFactory(NetworkSecurityModule m,
                        Provider<OkHttpClient> c,
                        Provider<Retrofit> h) {
		this.module = m;
        this.contextProvider = c;
        this.headerProvider = h;
    }

    public static ProxyFactory create(NetworkSecurityModule m,
                                      Provider<OkHttpClient> c,
                                      Provider<Retrofit> h) {
        return new ProxyFactory(m, c, h);
    }

    /**
     * The OkHttpClient goes first, the Retrofit second. A null result throws NullPointerException.
     */
    public static Retrofit provideProxy(
            NetworkSecurityModule instance, OkHttpClient context, Retrofit headers) {
        return Preconditions.checkNotNull(instance.buildRetrofitWithClient(context, headers),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Retrofit get() {
        return provideProxy(module, contextProvider.get(), headerProvider.get());
    }
}
