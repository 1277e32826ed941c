/*
 * Supplies the base OkHttpClient that NetworkModule.provideOkHttpClient builds from a Context,
 * with a null result turned into a NullPointerException.
 */
package app.di.factory;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

/**
 * Builds a OkHttpClient from the Context via NetworkModule.provideOkHttpClient. Each get() asks the module
 * again.
 */
public final class HttpClientFactory implements Factory<OkHttpClient> {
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

    public static OkHttpClient provideHttpClient(
            NetworkModule instance, Context context) {
        // OkHttpClientFactory and InterceptedClientFactory both take a Provider<OkHttpClient> and
        // return another client built from it. A client from here can therefore be the starting
        // point of that chain.
        return Preconditions.checkNotNull(instance.provideOkHttpClient(context),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public OkHttpClient get() {
        return provideHttpClient(module, contextProvider.get());
    }
}
