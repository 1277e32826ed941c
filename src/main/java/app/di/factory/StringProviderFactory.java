/*
 * Exposes DestinationModule.getOrigin as a Dagger Factory for String, taking no input besides the
 * module and keeping no result.
 */
package app.di.factory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StringProviderFactory implements Factory<String> {
    private final DestinationModule module;

    public StringProviderFactory(DestinationModule module) {
        this.module = module;
    }


    @Override
    public String get() {
        return provideString(module);
    }

    public static StringProviderFactory create(DestinationModule module) {
        return new StringProviderFactory(module);
    }

    /**
     * If getOrigin returns null, checkNotNull throws NullPointerException with the message.
     */
    public static String provideString(DestinationModule instance) {
        return Preconditions.checkNotNull(instance.getOrigin(), "Cannot return null from a non-@Nullable @Provides method");
    }

}
