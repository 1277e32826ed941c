/*
 * Supplies a DataCollector by calling DataCollectorModule.getDataCollector() on each get(). The
 * factory keeps no value of its own, so any sharing of one instance is up to the module.
 */
package app.di.factory;

import collector.DataCollector;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApiFactory implements Factory<DataCollector> {
    private final DataCollectorModule module;

    public ApiFactory(DataCollectorModule m) {
		this.module = m;
    }

    public static ApiFactory create(DataCollectorModule m) {
        return new ApiFactory(m);
    }

    public static DataCollector provideApi(DataCollectorModule instance) {
        return Preconditions.checkNotNull(instance.getDataCollector(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public DataCollector get() {
        return provideApi(module);
    }
}
