/*
 * Supplies an AuthSession by passing a DefaultOAuthSession to
 * AuthModule.provideOAuthAuthorization. get() first pulls the DefaultOAuthSession from
 * hostProvider, then hands both to provideBinding, which checks the result for null.
 */
package app.di.factory;

import app.auth.AuthSession;
import app.auth.DefaultOAuthSession;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class BindingFactory implements Factory<AuthSession> {
    private final AuthModule module;
    /**
     * RepositoryBindingFactory also yields an AuthSession, but from an AuthServiceImpl. Which
     * session a consumer receives therefore depends on the graph's wiring.
     */
    private final Provider<DefaultOAuthSession> hostProvider;

    public BindingFactory(AuthModule m, Provider<DefaultOAuthSession> h) {
		this.module = m;
        this.hostProvider = h;
    }

    public static BindingFactory create(AuthModule m,
                                        Provider<DefaultOAuthSession> h) {
        return new BindingFactory(m, h);
    }

    public static AuthSession provideBinding(AuthModule instance,
                                             DefaultOAuthSession host) {
        return Preconditions.checkNotNull(instance.provideOAuthAuthorization(host),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public AuthSession get() {
        return provideBinding(module, hostProvider.get());
    }
}
