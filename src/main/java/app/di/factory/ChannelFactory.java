/*
 * Supplies a TokenRefresher<?> from AuthModule.provideOAuthJwtRefreshService. It is fed an
 * AuthApiTokenRefresher pulled from keyProvider on each get(), and a null result is rejected.
 */
package app.di.factory;

import app.auth.AuthApiTokenRefresher;
import app.auth.TokenRefresher;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * ListenerFactory also supplies TokenRefresher<?>, from a RefreshTokenHandler, so the wildcard
 * type alone does not tell the two bindings apart.
 */
public final class ChannelFactory implements Factory<TokenRefresher<?>> {
    private final AuthModule module;
    private final Provider<AuthApiTokenRefresher> keyProvider;

    public ChannelFactory(AuthModule m, Provider<AuthApiTokenRefresher> k) {
		this.module = m;
        this.keyProvider = k;
    }

    public static ChannelFactory create(AuthModule m,
                                        Provider<AuthApiTokenRefresher> k) {
        return new ChannelFactory(m, k);
    }

    public static TokenRefresher<?> provideChannel(AuthModule instance,
                                                   AuthApiTokenRefresher key) {
        return Preconditions.checkNotNull(instance.provideOAuthJwtRefreshService(key),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public TokenRefresher<?> get() {
        return provideChannel(module, keyProvider.get());
    }
}
