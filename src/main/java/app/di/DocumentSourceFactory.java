/*
 * Dagger factory that wraps the provider's DestinationItemRepository in a fresh
 * DestinationRepositoryImpl on each get call; the repository is fetched at that moment, not at
 * construction.
 */
package app.di;

import app.archive.DestinationItemRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DocumentSourceFactory implements Factory<DestinationRepositoryImpl> {
   private final Provider<DestinationItemRepository> provider;

   public DocumentSourceFactory(Provider<DestinationItemRepository> provider) {
      this.provider = provider;
   }

   public static DocumentSourceFactory create(Provider<DestinationItemRepository> provider) {
      return new DocumentSourceFactory(provider);
   }

   @Override
   public DestinationRepositoryImpl get() {
      return new DestinationRepositoryImpl(this.provider.get());
   }
}
