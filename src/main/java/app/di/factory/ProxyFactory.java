package app.di.factory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import fj.t_2;
import javax.inject.Provider;
import li.z_2;

/**
 * Derives a t_2 from a z_2 and an existing t_2 via withClient. headerProvider holds the input t_2.
 */
public final class ProxyFactory implements Factory<t_2> {
    private final NetworkSecurityModule module;
    private final Provider<z_2> contextProvider;
    private final Provider<t_2> headerProvider;

    public ProxyFactory(NetworkSecurityModule m,
                        Provider<z_2> c,
                        Provider<t_2> h) {
		this.module = m;
        this.contextProvider = c;
        this.headerProvider = h;
    }

    public static ProxyFactory create(NetworkSecurityModule m,
                                      Provider<z_2> c,
                                      Provider<t_2> h) {
        return new ProxyFactory(m, c, h);
    }

    /**
     * The z_2 goes first, the t_2 second. A null result throws NullPointerException.
     */
    public static t_2 provideProxy(
            NetworkSecurityModule instance, z_2 context, t_2 headers) {
        return Preconditions.checkNotNull(instance.withClient(context, headers),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public t_2 get() {
        return provideProxy(module, contextProvider.get(), headerProvider.get());
    }
}
