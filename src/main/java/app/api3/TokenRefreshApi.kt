/*
 * Retrofit endpoint that posts client_id, grant_type, refresh_token and scope as form fields to a
 * host-rooted path, yielding TokenData when executed.
 */
package app.api3

import com.ralrorel.mobile.domain.entity.TokenData
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface TokenRefreshApi {
    @FormUrlEncoded
    @POST("/api/2/idp/token")
    fun refreshToken(@Field("client_id") clientId: String?, @Field("grant_type") grantType: String?, @Field("refresh_token") refreshToken: String?, @Field("scope") scope: String?): Call<TokenData>
}
