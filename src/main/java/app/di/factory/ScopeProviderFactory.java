/*
 * Supplies the CredentialStore binding by passing a DefaultCredentialStore from a Provider to
 * DestinationModule.provideTokenDataStorage. Every get() repeats both calls and stores nothing,
 * and the static provideScope lets the same logic run without a factory.
 */
package app.di.factory;

import app.archive.CredentialStore;
import app.archive.DefaultCredentialStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ScopeProviderFactory implements Factory<CredentialStore> {
    private final DestinationModule module;
    private final Provider<DefaultCredentialStore> providerProvider;

    public ScopeProviderFactory(DestinationModule module, Provider<DefaultCredentialStore> providerProvider) {
        this.module = module;
        this.providerProvider = providerProvider;

    }


    @Override
    public CredentialStore get() {
        return provideScope(module, providerProvider.get());
    }

    public static ScopeProviderFactory create(DestinationModule module, Provider<DefaultCredentialStore> providerProvider) {
        return new ScopeProviderFactory(module, providerProvider);
    }

    /**
     * A null from provideTokenDataStorage makes checkNotNull throw NullPointerException with the
     * message.
     */
    public static CredentialStore provideScope(DestinationModule instance, DefaultCredentialStore provider) {
        return Preconditions.checkNotNull(instance.provideTokenDataStorage(provider), "Cannot return null from a non-@Nullable @Provides method");
    }

}
