/*
 * Supplies Android's ContentResolver by passing a Context to ContextModule.provideContentResolver.
 * Each get() fetches the Context from contextProvider first. The static provideContentResolver
 * then calls the module and rejects a null result with a NullPointerException.
 */
package app.di.factory;

import android.content.ContentResolver;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContentResolverFactory implements Factory<ContentResolver> {
    private final ContextModule module;
    /**
     * ContextFactory supplies a Context from the same module type, so it can sit behind this
     * provider.
     */
    private final Provider<Context> contextProvider;

    public ContentResolverFactory(ContextModule m, Provider<Context> c) {
		this.module = m;
        this.contextProvider = c;
    }

    public static ContentResolverFactory create(ContextModule m,
                                                Provider<Context> c) {
        return new ContentResolverFactory(m, c);
    }

    public static ContentResolver provideContentResolver(
            ContextModule instance, Context context) {
        return Preconditions.checkNotNull(instance.provideContentResolver(context),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public ContentResolver get() {
        return provideContentResolver(module, contextProvider.get());
    }
}
