/*
 * Supplies a BackupInfoRepository by handing a DatabaseBackupInfoRepository to
 * DestinationModule.provideBackupInfoStorage. get() reads databaseProvider once per call and
 * passes the value through the static provideDataStore, which rejects a null result.
 */
package app.di.factory;

import app.archive.BackupInfoRepository;
import app.archive.DatabaseBackupInfoRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DataStoreFactory implements Factory<BackupInfoRepository> {
    private final DestinationModule module;
    /**
     * The input is typed by the concrete database class while the output is typed as
     * BackupInfoRepository, so consumers of this factory depend only on the latter.
     */
    private final Provider<DatabaseBackupInfoRepository> databaseProvider;

    public DataStoreFactory(DestinationModule m,
                            Provider<DatabaseBackupInfoRepository> d) {
		this.module = m;
        this.databaseProvider = d;
    }

    public static DataStoreFactory create(DestinationModule m,
                                          Provider<DatabaseBackupInfoRepository> d) {
        return new DataStoreFactory(m, d);
    }

    public static BackupInfoRepository provideDataStore(DestinationModule instance,
                                                        DatabaseBackupInfoRepository database) {
        return Preconditions.checkNotNull(instance.provideBackupInfoStorage(database),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public BackupInfoRepository get() {
        return provideDataStore(module, databaseProvider.get());
    }
}
