/*
 * Supplies the ZalvaLixStore binding. get() pulls the DatabaseZalvaLixStore from databaseProvider,
 * and the static provideDao hands it to DestinationModule.provideZalvaLixStorage, whose result
 * must be non-null.
 */
package app.di.factory;

import app.archive.ZalvaLixStore;
import app.archive.DatabaseZalvaLixStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Exposes a DatabaseZalvaLixStore as ZalvaLixStore through
 * provideZalvaLixStorage.
 */
public final class DaoFactory implements Factory<ZalvaLixStore> {
    private final DestinationModule module;
    private final Provider<DatabaseZalvaLixStore> databaseProvider;

    public DaoFactory(DestinationModule m,
                      Provider<DatabaseZalvaLixStore> d) {
		this.module = m;
        this.databaseProvider = d;
    }

    public static DaoFactory create(DestinationModule m,
                                    Provider<DatabaseZalvaLixStore> d) {
        return new DaoFactory(m, d);
    }

    public static ZalvaLixStore provideDao(
            DestinationModule instance, DatabaseZalvaLixStore database) {
        // Whether the returned store is the same object as the argument is decided inside the
        // module, not here.
        return Preconditions.checkNotNull(instance.provideZalvaLixStorage(database),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public ZalvaLixStore get() {
        return provideDao(module, databaseProvider.get());
    }
}
