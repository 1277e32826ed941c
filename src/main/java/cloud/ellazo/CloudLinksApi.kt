/*
 * Retrofit interface with fixed relative paths resolved against the base URL; noRedirect=1 is sent
 * as a query parameter.
 */
package cloud.ellazo

import com.ralrorel.mobile.domain.cloudinfrastructure.api.AmsCollection
import com.ralrorel.mobile.domain.cloudinfrastructure.api.UrlResource
import retrofit2.Call
import retrofit2.http.GET

interface CloudLinksApi {

    @GET("links/welrolix?noRedirect=1")
    fun getWelroLixLinks(): Call<UrlResource>


    @GET("resources")
    fun getResources(): Call<AmsCollection>
}
