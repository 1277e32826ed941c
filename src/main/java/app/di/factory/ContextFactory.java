/*
 * Supplies the Context held by ContextModule: each get() returns the module's getContext(),
 * rejecting null. Factories that take a Provider<Context>, such as ContentResolverFactory,
 * HttpClientFactory and DatabaseFactory, need such a value.
 */
package app.di.factory;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextFactory implements Factory<Context> {
    private final ContextModule module;

    public ContextFactory(ContextModule m) {
		this.module = m;
    }

    public static ContextFactory create(ContextModule m) {
        return new ContextFactory(m);
    }

    public static Context provideContext(ContextModule instance) {
        return Preconditions.checkNotNull(instance.getContext(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Context get() {
        return provideContext(module);
    }
}
