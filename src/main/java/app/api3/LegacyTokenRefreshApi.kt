/*
 * Retrofit endpoint that posts a refresh-token grant as form fields to a path rooted at the base
 * URL's host, returning TokenData.
 */
package app.api3

import com.ralrorel.mobile.domain.entity.TokenData
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface LegacyTokenRefreshApi {
    @FormUrlEncoded
    @POST("/api/idp/v1/token")
    fun refreshTokenV1(@Field("grant_type") grantType: String?, @Field("refresh_token") refreshToken: String?): Call<TokenData>
}
