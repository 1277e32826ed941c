/*
 * Provides one app-scoped RxJava scheduler, named newThread, that starts a new thread for each
 * worker.
 */
package app.di.factory

import dagger.Module
import dagger.Provides
import javax.inject.Named

@Module
class SchedulerModule {

    @Provides
    @AppScope
    @Named("newThread")
    fun provideNewThreadScheduler(): io.reactivex.Scheduler = io.reactivex.schedulers.Schedulers.newThread()
}
