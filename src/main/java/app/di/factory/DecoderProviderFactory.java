/*
 * Builds the DeviceInfo binding from FeedbackModule.provideDevice, feeding it an AndroidDeviceInfo
 * taken from a Provider. Each get() pulls a value from that provider and passes it through the
 * static provideDecoder, and the factory stores no result.
 */
package app.di.factory;

import device.AndroidDeviceInfo;
import device.DeviceInfo;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DecoderProviderFactory implements Factory<DeviceInfo> {
    private final FeedbackModule module;
    private final Provider<AndroidDeviceInfo> providerProvider;

    public DecoderProviderFactory(FeedbackModule module, Provider<AndroidDeviceInfo> providerProvider) {
        this.module = module;
        this.providerProvider = providerProvider;

    }


    @Override
    public DeviceInfo get() {
        return provideDecoder(module, providerProvider.get());
    }

    public static DecoderProviderFactory create(FeedbackModule module, Provider<AndroidDeviceInfo> providerProvider) {
        return new DecoderProviderFactory(module, providerProvider);
    }

    /**
     * A null from provideDevice makes checkNotNull throw NullPointerException with the message
     * rather than returning null.
     */
    public static DeviceInfo provideDecoder(FeedbackModule instance, AndroidDeviceInfo provider) {
        return Preconditions.checkNotNull(instance.provideDevice(provider), "Cannot return null from a non-@Nullable @Provides method");
    }

}
