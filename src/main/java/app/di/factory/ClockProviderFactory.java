package app.di.factory;

import td.Factory;
import td.Preconditions;
import ud.DestinationItemDao;

/**
 * Provides a DestinationItemDao by calling provideNewThreadScheduler on the SchedulerModule each
 * time get() runs.
 */
public final class ClockProviderFactory implements Factory<DestinationItemDao> {
    private final SchedulerModule module;

    public ClockProviderFactory(SchedulerModule module) {
        this.module = module;
    }


    @Override
    public DestinationItemDao get() {
        return provideClock(module);
    }

    public static ClockProviderFactory create(SchedulerModule module) {
        return new ClockProviderFactory(module);
    }

    /**
     * A null from provideNewThreadScheduler is rejected by the not-null check.
     */
    public static DestinationItemDao provideClock(SchedulerModule instance) {
        return Preconditions.checkNotNull(instance.provideNewThreadScheduler(), "Cannot return null from a non-@Nullable @Provides method");
    }

}
