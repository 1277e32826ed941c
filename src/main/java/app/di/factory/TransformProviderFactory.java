/*
 * Supplies the FeedbackLoginProvider binding by passing a FeedbackSessionFactory from a Provider
 * to FeedbackModule.provideReportProvider. Each get() asks the provider and the module again and
 * holds nothing, and the static provideTransform lets the same call run without a factory
 * instance.
 */
package app.di.factory;

import app.feedback.FeedbackLoginProvider;
import app.feedback.FeedbackSessionFactory;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class TransformProviderFactory implements Factory<FeedbackLoginProvider> {
    private final FeedbackModule module;
    private final Provider<FeedbackSessionFactory> providerProvider;

    public TransformProviderFactory(FeedbackModule module, Provider<FeedbackSessionFactory> providerProvider) {
        this.module = module;
        this.providerProvider = providerProvider;

    }


    @Override
    public FeedbackLoginProvider get() {
        return provideTransform(module, providerProvider.get());
    }

    public static TransformProviderFactory create(FeedbackModule module, Provider<FeedbackSessionFactory> providerProvider) {
        return new TransformProviderFactory(module, providerProvider);
    }

    /**
     * A null from provideReportProvider makes checkNotNull throw NullPointerException with the
     * message rather than returning null.
     */
    public static FeedbackLoginProvider provideTransform(FeedbackModule instance, FeedbackSessionFactory provider) {
        return Preconditions.checkNotNull(instance.provideReportProvider(provider), "Cannot return null from a non-@Nullable @Provides method");
    }

}
