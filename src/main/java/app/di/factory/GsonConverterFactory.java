/*
 * Supplies a Gson from NetworkSecurityModule.provideGson(). GsonFactory supplies a Gson from
 * NetworkModule instead, so which Gson a consumer gets depends on how the graph is wired.
 */
package app.di.factory;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class GsonConverterFactory implements Factory<Gson> {
    private final NetworkSecurityModule module;

    public GsonConverterFactory(NetworkSecurityModule m) {
		this.module = m;
    }

    public static GsonConverterFactory create(
            NetworkSecurityModule m) {
        return new GsonConverterFactory(m);
    }

    public static Gson provideGsonConverter(
            NetworkSecurityModule instance) {
        return Preconditions.checkNotNull(instance.provideGson(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Gson get() {
        return provideGsonConverter(module);
    }
}
