package app.di.factory;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import fj.t_2;
import javax.inject.Provider;
import li.z_2;

/**
 * Builds a t_2 through NetworkModule.provideRetrofit from a z_2, a Gson and a base-URL String.
 * ServiceFactory takes the same inputs but goes through NetworkSecurityModule.
 */
public final class RetrofitFactory implements Factory<t_2> {
    private final NetworkModule module;
    private final Provider<z_2> contextProvider;
    private final Provider<Gson> gsonProvider;
    private final Provider<String> baseUrlProvider;

    public RetrofitFactory(NetworkModule m, Provider<z_2> c,
                           Provider<Gson> g, Provider<String> b) {
		this.module = m;
        this.contextProvider = c;
        this.gsonProvider = g;
        this.baseUrlProvider = b;
    }

    public static RetrofitFactory create(NetworkModule m,
                                         Provider<z_2> c,
                                         Provider<Gson> g,
                                         Provider<String> b) {
        return new RetrofitFactory(m, c, g, b);
    }

    /**
     * A null result throws NullPointerException.
     */
    public static t_2 provideRetrofit(NetworkModule instance,
                                      z_2 context, Gson gson, String baseUrl) {
        return Preconditions.checkNotNull(instance.provideRetrofit(context, gson, baseUrl),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public t_2 get() {
        // On every call the providers are read in z_2, Gson, String order.
        return provideRetrofit(module, contextProvider.get(),
                gsonProvider.get(), baseUrlProvider.get());
    }
}
