/*
 * Supplies a StatisticsRepository built by DestinationModule.provideAnalyzeResultStorage from a
 * StatisticsDataSource. get() reads configProvider, passes the source to the static provideCache
 * and returns the non-null result.
 */
package app.di.factory;

import analysis.StatisticsDataSource;
import analysis.StatisticsRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class CacheFactory implements Factory<StatisticsRepository> {
    private final DestinationModule module;
    /**
     * Source of the StatisticsDataSource. Because it is held as a Provider, the source is obtained
     * only when get() is called.
     */
    private final Provider<StatisticsDataSource> configProvider;

    public CacheFactory(DestinationModule m, Provider<StatisticsDataSource> c) {
		this.module = m;
        this.configProvider = c;
    }

    public static CacheFactory create(DestinationModule m,
                                      Provider<StatisticsDataSource> c) {
        return new CacheFactory(m, c);
    }

    public static StatisticsRepository provideCache(DestinationModule instance,
                                                    StatisticsDataSource config) {
        return Preconditions.checkNotNull(instance.provideAnalyzeResultStorage(config),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public StatisticsRepository get() {
        return provideCache(module, configProvider.get());
    }
}
