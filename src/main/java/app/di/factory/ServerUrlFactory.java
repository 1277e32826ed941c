/*
 * Hands the URL path from NetworkSecurityModule to the graph as a String through get().
 * provideServerUrl makes the module call and rejects null.
 */
package app.di.factory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the String from NetworkSecurityModule.getUrlPath(). BaseUrlFactory reads
 * NetworkModule.provideAuthUrlString() instead.
 */
public final class ServerUrlFactory implements Factory<String> {
    private final NetworkSecurityModule module;

    public ServerUrlFactory(NetworkSecurityModule m) {
		this.module = m;
    }

    public static ServerUrlFactory create(NetworkSecurityModule m) {
        return new ServerUrlFactory(m);
    }

    public static String provideServerUrl(NetworkSecurityModule instance) {
        // Only null fails the check; an empty path string passes unchanged.
        return Preconditions.checkNotNull(instance.getUrlPath(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public String get() {
        return provideServerUrl(module);
    }
}
