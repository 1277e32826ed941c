package app.glide;

import app.auth.AuthSession;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the holder's current credentials. Every get() asks the holder again, so a changed
 * session is seen; the subcomponent wraps it in DoubleCheck, which keeps the first one.
 */
public final class DestinationItemAuthProvider_Factory implements Factory<AuthSession> {
    private final DestinationItemHolder module;

    public DestinationItemAuthProvider_Factory(DestinationItemHolder module) {
        this.module = module;
    }

    @Override
    public AuthSession get() {
        return Preconditions.checkNotNull(module.getDestinationSettings(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static DestinationItemAuthProvider_Factory create(DestinationItemHolder module) {
        return new DestinationItemAuthProvider_Factory(module);
    }
}
