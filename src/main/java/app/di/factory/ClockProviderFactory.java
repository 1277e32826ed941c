/*
 * Wraps SchedulerModule.provideNewThreadScheduler as a Dagger Factory whose only input is the
 * module; create is a static shorthand for the constructor.
 */
package app.di.factory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.reactivex.Scheduler;

/**
 * Provides a Scheduler by calling provideNewThreadScheduler on the SchedulerModule each
 * time get() runs.
 */
public final class ClockProviderFactory implements Factory<Scheduler> {
    private final SchedulerModule module;

    public ClockProviderFactory(SchedulerModule module) {
        this.module = module;
    }


    @Override
    public Scheduler get() {
        return provideClock(module);
    }

    public static ClockProviderFactory create(SchedulerModule module) {
        return new ClockProviderFactory(module);
    }

    /**
     * A null from the module makes checkNotNull throw NullPointerException with the message, so
     * get() never hands back null.
     */
    public static Scheduler provideClock(SchedulerModule instance) {
        return Preconditions.checkNotNull(instance.provideNewThreadScheduler(), "Cannot return null from a non-@Nullable @Provides method");
    }

}
