/*
 * Supplies the Database by calling DatabaseModule.provideDatabase with a Context and an
 * io.reactivex Scheduler. The static create and provideDatabase mirror the constructor and get(),
 * so code outside the graph can build the value with its own arguments.
 */
package app.di.factory;

import android.content.Context;

import com.ralrorel.mobile.domain.storage.Database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.reactivex.Scheduler;
import javax.inject.Provider;

/**
 * Builds the Database from a Context and a Scheduler. Both providers are read on every
 * get(), so this class keeps no Database instance.
 */
public final class DatabaseFactory implements Factory<Database> {
    private final DatabaseModule module;
    private final Provider<Context> contextProvider;
    /**
     * Source of the Scheduler, which is passed to the module after the Context.
     */
    private final Provider<Scheduler> schemaProvider;

    public DatabaseFactory(DatabaseModule m, Provider<Context> c,
                           Provider<Scheduler> s) {
		this.module = m;
        this.contextProvider = c;
        this.schemaProvider = s;
    }

    public static DatabaseFactory create(DatabaseModule m,
                                         Provider<Context> c,
                                         Provider<Scheduler> s) {
        return new DatabaseFactory(m, c, s);
    }

    public static Database provideDatabase(DatabaseModule instance, Context context,
                                           Scheduler schema) {
        return Preconditions.checkNotNull(instance.provideDatabase(context, schema),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Database get() {
        // The Context provider is read before the Scheduler provider. If either throws, the module
        // is not called.
        return provideDatabase(module, contextProvider.get(), schemaProvider.get());
    }
}
