/*
 * Creates Retrofit service implementations for ResourceApi and EntityApi from a Retrofit instance
 * that the caller supplies.
 */
package api2

import app.api.EntityApi
import app.wrm.api.ResourceApi
import retrofit2.Retrofit as t_2

class ApiFactory {

    /**
     * Provide backup api.
     */
    fun provideBackupApi(retrofit: t_2): ResourceApi {
        return retrofit.create(ResourceApi::class.java)
    }

    /**
     * Provide entity api.
     */
    fun provideWebserverApi(retrofit: t_2): EntityApi {
        return retrofit.create(EntityApi::class.java)
    }
}
