/*
 * Supplies the TimeoutConfig read from NetworkSecurityModule.getTimeouts() on each get(). The
 * static provideAuthenticator makes the call and turns a null result into a NullPointerException.
 */
package app.di.factory;

import app.network.TimeoutConfig;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AuthenticatorFactory implements Factory<TimeoutConfig> {
    /**
     * The module is this factory's only input; no other providers are involved.
     */
    private final NetworkSecurityModule module;

    public AuthenticatorFactory(NetworkSecurityModule m) {
		this.module = m;
    }

    public static AuthenticatorFactory create(NetworkSecurityModule m) {
        return new AuthenticatorFactory(m);
    }

    public static TimeoutConfig provideAuthenticator(
            NetworkSecurityModule instance) {
        return Preconditions.checkNotNull(instance.getTimeouts(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public TimeoutConfig get() {
        return provideAuthenticator(module);
    }
}
