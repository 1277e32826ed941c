package app.di.factory;

import app.api2.ReportApi;
import fj.Client;
import td.Factory;
import td.Preconditions;
import ve.Provider;

/**
 * Every get() asks the FeedbackModule for a ReportApi built on a Client from the provider. Nothing
 * is cached here.
 */
public final class CacheProviderFactory implements Factory<ReportApi> {
    private final FeedbackModule module;
    private final Provider<Client> providerProvider;

    public CacheProviderFactory(FeedbackModule module, Provider<Client> providerProvider) {
        this.module = module;
        this.providerProvider = providerProvider;

    }


    @Override
    public ReportApi get() {
        return provideCache(module, providerProvider.get());
    }

    public static CacheProviderFactory create(FeedbackModule module, Provider<Client> providerProvider) {
        return new CacheProviderFactory(module, providerProvider);
    }

    /**
     * provideFeedbackApi must not return null; the check below rejects it.
     */
    public static ReportApi provideCache(FeedbackModule instance, Client provider) {
        return Preconditions.checkNotNull(instance.provideFeedbackApi(provider), "Cannot return null from a non-@Nullable @Provides method");
    }

}
