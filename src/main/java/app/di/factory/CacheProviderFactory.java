/*
 * Adapts FeedbackModule.provideFeedbackApi into a Dagger Factory for ReportApi, with the Retrofit
 * supplied by a Provider. The instance get() and the static create and provideCache share one
 * path, so code holding a module and a Retrofit can reach the same logic without building a
 * factory.
 */
package app.di.factory;

import app.api2.ReportApi;
import retrofit2.Retrofit;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Every get() asks the FeedbackModule for a ReportApi built on a Retrofit from the provider. Nothing
 * is cached here.
 */
public final class CacheProviderFactory implements Factory<ReportApi> {
    private final FeedbackModule module;
    private final Provider<Retrofit> providerProvider;

    public CacheProviderFactory(FeedbackModule module, Provider<Retrofit> providerProvider) {
        this.module = module;
        this.providerProvider = providerProvider;

    }


    @Override
    public ReportApi get() {
        return provideCache(module, providerProvider.get());
    }

    public static CacheProviderFactory create(FeedbackModule module, Provider<Retrofit> providerProvider) {
        return new CacheProviderFactory(module, providerProvider);
    }

    /**
     * If provideFeedbackApi returns null, checkNotNull throws a NullPointerException carrying this
     * message, so callers never receive null.
     */
    public static ReportApi provideCache(FeedbackModule instance, Retrofit provider) {
        return Preconditions.checkNotNull(instance.provideFeedbackApi(provider), "Cannot return null from a non-@Nullable @Provides method");
    }

}
