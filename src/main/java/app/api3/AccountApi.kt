/*
 * Declares Retrofit endpoints for account lookup, version check, registration, password reset,
 * token login, token change, revocation and group lookup. Each method returns an unexecuted Call,
 * so the caller chooses synchronous or asynchronous execution. Every endpoint except getServerData
 * takes its full address through @Url, so the caller supplies it for each request.
 */
package app.api3

import com.ralrorel.mobile.domain.entity.JwtToken
import com.ralrorel.mobile.domain.entity.RegistrationData
import com.ralrorel.mobile.domain.entity.ResetData
import com.ralrorel.mobile.domain.entity.ServerData
import com.ralrorel.mobile.domain.entity.TokenData
import com.ralrorel.mobile.domain.entity.Versions
import com.ralrorel.mobile.domain.entity.api.GroupsSelf
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface AccountApi {
    /**
     * Relative path, resolved against the Retrofit base URL; the login goes in the query string.
     */
    @GET("api/1/accounts")
    fun getServerData(@Query("login") login: String?): Call<ServerData>

    @GET
    fun getVersions(@Url initialUrl: String?): Call<Versions>

    @POST
    fun registerAccount(@Url initialUrl: String?, @Body registrationData: RegistrationData?): Call<Void?>

    @POST
    fun resetPassword(@Url initialUrl: String?, @Body resetData: ResetData?): Call<Void?>

    /**
     * Each map entry is sent as one form field.
     */
    @FormUrlEncoded
    @POST
    fun loginWithToken(@Url initialUrl: String?, @FieldMap loginData: Map<String, String>): Call<TokenData>

    @GET
    fun getTokenChange(@Url tokenChangeUrl: String?, @Header("authorization") authorization: String?): Call<JwtToken>

    /**
     * Sends token and client_id as a URL-encoded form body.
     */
    @FormUrlEncoded
    @POST
    fun revokeToken(@Url revokeUrl: String?, @Field("token") token: String?, @Field("client_id") clientId: String?): Call<Void?>

    @GET
    fun getGroupsSelf(@Url groupsSelfUrl: String?, @Header("authorization") authorization: String?): Call<GroupsSelf>
}
