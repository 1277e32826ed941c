/*
 * Exposes DestinationModule.getDestinationType as a Dagger Factory for DestinationType, taking no
 * input besides the module and storing no result.
 */
package app.di.factory;

import app.di.DestinationType;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ExecutorProviderFactory implements Factory<DestinationType> {
    private final DestinationModule module;

    public ExecutorProviderFactory(DestinationModule module) {
        this.module = module;
    }


    @Override
    public DestinationType get() {
        return provideExecutor(module);
    }

    public static ExecutorProviderFactory create(DestinationModule module) {
        return new ExecutorProviderFactory(module);
    }

    /**
     * A null from getDestinationType makes checkNotNull throw NullPointerException with the
     * message.
     */
    public static DestinationType provideExecutor(DestinationModule instance) {
        return Preconditions.checkNotNull(instance.getDestinationType(), "Cannot return null from a non-@Nullable @Provides method");
    }

}
