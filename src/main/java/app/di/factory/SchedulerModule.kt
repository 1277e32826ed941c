package app.di.factory

import dagger.Provides
import javax.inject.Named

class SchedulerModule {

    /**
     * Named newThread so injection sites pick this scheduler over the db one.
     */
    @Provides
    @AppScope
    @Named("newThread")
    fun provideNewThreadScheduler(): ud.s_2 = se.a_2.d()
}
