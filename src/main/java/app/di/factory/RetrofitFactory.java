package app.di.factory;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import retrofit2.Retrofit;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

/**
 * Builds a Retrofit through NetworkModule.provideRetrofit from a OkHttpClient, a Gson and a base-URL String.
 * ServiceFactory takes the same inputs but goes through NetworkSecurityModule.
 */
public final class RetrofitFactory implements Factory<Retrofit> {
    private final NetworkModule module;
    private final Provider<OkHttpClient> contextProvider;
    private final Provider<Gson> gsonProvider;
    private final Provider<String> baseUrlProvider;

    public RetrofitFactory(NetworkModule m, Provider<OkHttpClient> c,
                           Provider<Gson> g, Provider<String> b) {
		this.module = m;
        this.contextProvider = c;
        this.gsonProvider = g;
        this.baseUrlProvider = b;
    }

    public static RetrofitFactory create(NetworkModule m,
                                         Provider<OkHttpClient> c,
                                         Provider<Gson> g,
                                         Provider<String> b) {
        return new RetrofitFactory(m, c, g, b);
    }

    /**
     * A null result throws NullPointerException.
     */
    public static Retrofit provideRetrofit(NetworkModule instance,
                                      OkHttpClient context, Gson gson, String baseUrl) {
        return Preconditions.checkNotNull(instance.provideRetrofit(context, gson, baseUrl),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Retrofit get() {
        // On every call the providers are read in OkHttpClient, Gson, String order.
        return provideRetrofit(module, contextProvider.get(),
                gsonProvider.get(), baseUrlProvider.get());
    }
}
