/*
 * Supplies a String, the value of DestinationModule.getDestinationItemArchiveId(), on each get().
 * Several factories here supply plain Strings, so callers tell them apart by which factory they
 * wire in.
 */
package app.di.factory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApiKeyFactory implements Factory<String> {
    private final DestinationModule module;

    public ApiKeyFactory(DestinationModule m) {
		this.module = m;
    }

    public static ApiKeyFactory create(DestinationModule m) {
        return new ApiKeyFactory(m);
    }

    public static String provideApiKey(DestinationModule instance) {
        return Preconditions.checkNotNull(instance.getDestinationItemArchiveId(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public String get() {
        return provideApiKey(module);
    }
}
