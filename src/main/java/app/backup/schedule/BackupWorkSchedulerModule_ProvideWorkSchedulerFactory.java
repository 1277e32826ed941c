package app.backup.schedule;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new BackupWorkScheduler on every get() from the current values of its providers; the component
 * wraps it in DoubleCheck where one instance is shared.
 */
public final class BackupWorkSchedulerModule_ProvideWorkSchedulerFactory implements Factory<BackupWorkScheduler> {
    private final Provider<Context> contextProvider;

    public BackupWorkSchedulerModule_ProvideWorkSchedulerFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public BackupWorkScheduler get() {
        return newInstance(contextProvider.get());
    }

    public static BackupWorkSchedulerModule_ProvideWorkSchedulerFactory create(Provider<Context> contextProvider) {
        return new BackupWorkSchedulerModule_ProvideWorkSchedulerFactory(contextProvider);
    }

    public static BackupWorkScheduler newInstance(Context context) {
        return new BackupWorkScheduler(context);
    }
}
