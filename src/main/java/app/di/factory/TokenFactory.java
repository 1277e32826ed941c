/*
 * Supplies the String from DestinationModule.getDestinationItemId() on each get(), rejecting null.
 * ApiKeyFactory reads getDestinationItemArchiveId() from the same module type, so the two Strings
 * come from different getters.
 */
package app.di.factory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TokenFactory implements Factory<String> {
    private final DestinationModule module;

    public TokenFactory(DestinationModule m) {
		this.module = m;
    }

    public static TokenFactory create(DestinationModule m) {
        return new TokenFactory(m);
    }

    public static String provideToken(DestinationModule instance) {
        return Preconditions.checkNotNull(instance.getDestinationItemId(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public String get() {
        return provideToken(module);
    }
}
