/*
 * Supplies an AuthSession through AuthModule.providePasswordAuthorization, given an
 * AuthServiceImpl read from nodeProvider on each get(). BindingFactory yields the same AuthSession
 * type from provideOAuthAuthorization, so which session a consumer receives depends on the graph's
 * wiring.
 */
package app.di.factory;

import app.auth.AuthServiceImpl;
import app.auth.AuthSession;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class RepositoryBindingFactory implements Factory<AuthSession> {
    private final AuthModule module;
    private final Provider<AuthServiceImpl> nodeProvider;

    public RepositoryBindingFactory(AuthModule m, Provider<AuthServiceImpl> n) {
		this.module = m;
        this.nodeProvider = n;
    }

    public static RepositoryBindingFactory create(AuthModule m,
                                                  Provider<AuthServiceImpl> n) {
        return new RepositoryBindingFactory(m, n);
    }

    public static AuthSession provideRepositoryBinding(AuthModule instance,
                                                       AuthServiceImpl node) {
        // A null return from the module becomes a NullPointerException carrying this message.
        return Preconditions.checkNotNull(instance.providePasswordAuthorization(node),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public AuthSession get() {
        return provideRepositoryBinding(module, nodeProvider.get());
    }
}
