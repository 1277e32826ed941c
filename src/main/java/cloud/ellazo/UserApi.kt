/*
 * Retrofit GETs for user and usage resources, each at a caller-supplied URL that is nullable at
 * the Kotlin type level.
 */
package cloud.ellazo

import com.ralrorel.mobile.domain.entity.api.Usages
import com.ralrorel.mobile.domain.entity.api.User
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface UserApi {

    @GET
    fun getUser(@Url url: String?): Call<User>

    @GET
    fun getUsages(@Url url: String?): Call<Usages>
}
