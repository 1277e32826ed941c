package app.di.factory;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import fj.t_2;
import javax.inject.Provider;
import li.z_2;

/**
 * Takes the same inputs as RetrofitFactory (z_2, Gson, String) but goes through
 * NetworkSecurityModule.provideRetrofit. The result therefore depends on that module, not
 * NetworkModule.
 */
public final class ServiceFactory implements Factory<t_2> {
    private final NetworkSecurityModule module;
    private final Provider<z_2> contextProvider;
    private final Provider<Gson> gsonProvider;
    private final Provider<String> baseUrlProvider;

    public ServiceFactory(NetworkSecurityModule m,
                          Provider<z_2> c, Provider<Gson> g,
                          Provider<String> b) {
		this.module = m;
        this.contextProvider = c;
        this.gsonProvider = g;
        this.baseUrlProvider = b;
    }

    public static ServiceFactory create(NetworkSecurityModule m,
                                        Provider<z_2> c,
                                        Provider<Gson> g,
                                        Provider<String> b) {
        return new ServiceFactory(m, c, g, b);
    }

    /**
     * A null result throws NullPointerException.
     */
    public static t_2 provideService(
            NetworkSecurityModule instance, z_2 context, Gson gson, String baseUrl) {
        return Preconditions.checkNotNull(instance.provideRetrofit(context, gson, baseUrl),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public t_2 get() {
        // Providers are read in z_2, Gson, String order.
        return provideService(module, contextProvider.get(), gsonProvider.get(),
                baseUrlProvider.get());
    }
}
