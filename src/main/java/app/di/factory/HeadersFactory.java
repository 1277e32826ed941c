/*
 * Supplies the Map<String,String> returned by DestinationModule.getMetadata() on each get(). The
 * null check covers only the map reference: an empty map passes, and its entries are not
 * inspected.
 */
package app.di.factory;

import java.util.Map;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HeadersFactory implements Factory<Map<String,String>> {
    private final DestinationModule module;

    public HeadersFactory(DestinationModule m) {
		this.module = m;
    }

    public static HeadersFactory create(DestinationModule m) {
        return new HeadersFactory(m);
    }

    public static Map<String,String> provideHeaders(DestinationModule instance) {
        return Preconditions.checkNotNull(instance.getMetadata(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Map<String,String> get() {
        return provideHeaders(module);
    }
}
