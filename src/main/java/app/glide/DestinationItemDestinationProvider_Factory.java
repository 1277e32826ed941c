package app.glide;

import app.di.Destination;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the destination the holder was built around.
 */
public final class DestinationItemDestinationProvider_Factory implements Factory<Destination> {
    private final DestinationItemHolder module;

    public DestinationItemDestinationProvider_Factory(DestinationItemHolder module) {
        this.module = module;
    }

    @Override
    public Destination get() {
        return Preconditions.checkNotNull(module.getDestinationItem(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static DestinationItemDestinationProvider_Factory create(DestinationItemHolder module) {
        return new DestinationItemDestinationProvider_Factory(module);
    }
}
