/*
 * Supplies the FeedbackLogsProvider binding by passing a DeviceLogsProvider from a Provider to
 * FeedbackModule.provideLogsProvider. Every get() asks the provider and the module again and keeps
 * nothing, and the static provideEncoder holds the call so it can also run without an instance.
 */
package app.di.factory;

import app.feedback.DeviceLogsProvider;
import app.feedback.FeedbackLogsProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class EncoderProviderFactory implements Factory<FeedbackLogsProvider> {
    private final FeedbackModule module;
    private final Provider<DeviceLogsProvider> providerProvider;

    public EncoderProviderFactory(FeedbackModule module, Provider<DeviceLogsProvider> providerProvider) {
        this.module = module;
        this.providerProvider = providerProvider;

    }


    @Override
    public FeedbackLogsProvider get() {
        return provideEncoder(module, providerProvider.get());
    }

    public static EncoderProviderFactory create(FeedbackModule module, Provider<DeviceLogsProvider> providerProvider) {
        return new EncoderProviderFactory(module, providerProvider);
    }

    /**
     * If provideLogsProvider returns null, checkNotNull throws NullPointerException with the
     * message.
     */
    public static FeedbackLogsProvider provideEncoder(FeedbackModule instance, DeviceLogsProvider provider) {
        return Preconditions.checkNotNull(instance.provideLogsProvider(provider), "Cannot return null from a non-@Nullable @Provides method");
    }

}
