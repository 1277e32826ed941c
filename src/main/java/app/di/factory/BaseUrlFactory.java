/*
 * Hands NetworkModule's auth URL string to the graph through get(). The static provideBaseUrl does
 * the call and the null check.
 */
package app.di.factory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the String from NetworkModule.provideAuthUrlString(). Other factories here also supply plain
 * Strings.
 */
public final class BaseUrlFactory implements Factory<String> {
    private final NetworkModule module;

    public BaseUrlFactory(NetworkModule m) {
		this.module = m;
    }

    public static BaseUrlFactory create(NetworkModule m) {
        return new BaseUrlFactory(m);
    }

    public static String provideBaseUrl(NetworkModule instance) {
        // Only null is rejected; an empty string passes through unchanged.
        return Preconditions.checkNotNull(instance.provideAuthUrlString(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public String get() {
        return provideBaseUrl(module);
    }
}
