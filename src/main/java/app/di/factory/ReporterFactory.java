/*
 * Supplies the Destination that DestinationModule.provideDestinationItem makes from a
 * CloudDestinationItem. get() reads configProvider, then the static provideReporter calls the
 * module and turns a null result into a NullPointerException.
 */
package app.di.factory;

import app.destination.cloud.CloudDestinationItem;
import app.di.Destination;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ReporterFactory implements Factory<Destination> {
    private final DestinationModule module;
    /**
     * Source of the CloudDestinationItem; no item is obtained until get() is called.
     */
    private final Provider<CloudDestinationItem> configProvider;

    public ReporterFactory(DestinationModule m,
                           Provider<CloudDestinationItem> c) {
		this.module = m;
        this.configProvider = c;
    }

    public static ReporterFactory create(DestinationModule m,
                                         Provider<CloudDestinationItem> c) {
        return new ReporterFactory(m, c);
    }

    public static Destination provideReporter(
            DestinationModule instance, CloudDestinationItem config) {
        return Preconditions.checkNotNull(instance.provideDestinationItem(config),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Destination get() {
        return provideReporter(module, configProvider.get());
    }
}
