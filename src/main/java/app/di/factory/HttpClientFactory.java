package app.di.factory;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import li.z_2;

/**
 * Builds a z_2 from the Context via NetworkModule.provideOkHttpClient. Each get() asks the module
 * again.
 */
public final class HttpClientFactory implements Factory<z_2> {
    private final NetworkModule module;
    private final Provider<Context> contextProvider;

    public HttpClientFactory(NetworkModule m, Provider<Context> c) {
		this.module = m;
        this.contextProvider = c;
    }

    public static HttpClientFactory create(NetworkModule m,
                                           Provider<Context> c) {
        return new HttpClientFactory(m, c);
    }

    /**
     * A null from the module throws NullPointerException.
     */
    public static z_2 provideHttpClient(
            NetworkModule instance, Context context) {
        return Preconditions.checkNotNull(instance.provideOkHttpClient(context),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public z_2 get() {
        return provideHttpClient(module, contextProvider.get());
    }
}
