/*
 * Builds a Retrofit from an OkHttpClient, a Gson and a String through
 * NetworkSecurityModule.provideRetrofit, rejecting a null result.
 */
package app.di.factory;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import retrofit2.Retrofit;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

/**
 * Takes the same inputs as RetrofitFactory (OkHttpClient, Gson, String) but goes through
 * NetworkSecurityModule.provideRetrofit. The result therefore depends on that module, not
 * NetworkModule.
 */
public final class ServiceFactory implements Factory<Retrofit> {
    private final NetworkSecurityModule module;
    /**
     * Base client for the Retrofit. OkHttpClientFactory, InterceptedClientFactory and
     * HttpClientFactory all supply this type.
     */
    private final Provider<OkHttpClient> contextProvider;
    private final Provider<Gson> gsonProvider;
    /**
     * The String passed as the third argument. ServerUrlFactory and BaseUrlFactory both supply
     * plain Strings, and which one lands here is decided outside this class.
     */
    private final Provider<String> baseUrlProvider;

    public ServiceFactory(NetworkSecurityModule m,
                          Provider<OkHttpClient> c, Provider<Gson> g,
                          Provider<String> b) {
		this.module = m;
        this.contextProvider = c;
        this.gsonProvider = g;
        this.baseUrlProvider = b;
    }

    public static ServiceFactory create(NetworkSecurityModule m,
                                        Provider<OkHttpClient> c,
                                        Provider<Gson> g,
                                        Provider<String> b) {
        return new ServiceFactory(m, c, g, b);
    }

    public static Retrofit provideService(
            NetworkSecurityModule instance, OkHttpClient context, Gson gson, String baseUrl) {
        // The static form lets callers build the Retrofit from their own arguments without
        // creating a factory; the null check still applies.
        return Preconditions.checkNotNull(instance.provideRetrofit(context, gson, baseUrl),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Retrofit get() {
        // Providers are read in OkHttpClient, Gson, String order.
        return provideService(module, contextProvider.get(), gsonProvider.get(),
                baseUrlProvider.get());
    }
}
