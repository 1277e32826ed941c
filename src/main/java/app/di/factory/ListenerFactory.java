/*
 * Supplies a TokenRefresher<?> from AuthModule.providePasswordJwtRefreshService, given a
 * RefreshTokenHandler pulled from eventProvider on each get(). ChannelFactory returns the same
 * type from the OAuth method, so the two differ only by module method and input.
 */
package app.di.factory;

import app.auth.RefreshTokenHandler;
import app.auth.TokenRefresher;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ListenerFactory implements Factory<TokenRefresher<?>> {
    private final AuthModule module;
    private final Provider<RefreshTokenHandler> eventProvider;

    public ListenerFactory(AuthModule m, Provider<RefreshTokenHandler> e) {
		this.module = m;
        this.eventProvider = e;
    }

    public static ListenerFactory create(AuthModule m,
                                         Provider<RefreshTokenHandler> e) {
        return new ListenerFactory(m, e);
    }

    public static TokenRefresher<?> provideListener(AuthModule instance,
                                                    RefreshTokenHandler event) {
        // Only a null return is converted into a NullPointerException; an exception thrown by the
        // module passes straight through.
        return Preconditions.checkNotNull(instance.providePasswordJwtRefreshService(event),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public TokenRefresher<?> get() {
        return provideListener(module, eventProvider.get());
    }
}
