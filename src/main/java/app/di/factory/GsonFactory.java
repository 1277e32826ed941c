/*
 * Supplies the Gson from NetworkModule.provideGson() on each get(), rejecting null. Its
 * counterpart GsonConverterFactory reads NetworkSecurityModule.provideGson() instead.
 */
package app.di.factory;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class GsonFactory implements Factory<Gson> {
    private final NetworkModule module;

    public GsonFactory(NetworkModule m) {
		this.module = m;
    }

    public static GsonFactory create(NetworkModule m) {
        return new GsonFactory(m);
    }

    public static Gson provideGson(NetworkModule instance) {
        return Preconditions.checkNotNull(instance.provideGson(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Gson get() {
        return provideGson(module);
    }
}
