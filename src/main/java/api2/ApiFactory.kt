package api2

import app.api.EntityApi
import app.wrm.api.ResourceApi
import fj.t_2

/**
 * Builds API interfaces from a shared t_2 instance passed by the caller.
 */
class ApiFactory {

    /**
     * Provide backup api.
     */
    fun provideBackupApi(retrofit: t_2): ResourceApi {
        return retrofit.b(ResourceApi::class.java)
    }

    /**
     * Provide entity api.
     */
    fun provideWebserverApi(retrofit: t_2): EntityApi {
        return retrofit.b(EntityApi::class.java)
    }
}
