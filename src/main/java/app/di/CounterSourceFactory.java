/*
 * Dagger factory that builds a new DestinationFactory from the provider's AppComponent on every
 * get call, keeping no cached instance.
 */
package app.di;

import app.di2.AppComponent;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CounterSourceFactory implements Factory<DestinationFactory> {
   private final Provider<AppComponent> provider;

   public CounterSourceFactory(Provider<AppComponent> provider) {
      this.provider = provider;
   }

   public static CounterSourceFactory create(Provider<AppComponent> provider) {
      return new CounterSourceFactory(provider);
   }

   @Override
   public DestinationFactory get() {
      return new DestinationFactory(this.provider.get());
   }
}
