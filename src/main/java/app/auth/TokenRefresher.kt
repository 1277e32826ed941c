/*
 * Refreshes the session with the stored refresh token. Subclasses supply the request, the way to
 * read the access token, and the JWT exchange. This class builds a Retrofit client for the stored
 * platform URL and writes the results back into CredentialStore.
 */
package app.auth

import com.ralrorel.mobile.domain.entity.TokenData
import app.archive.CredentialStore
import app.archive.ResourceOriginStore
import retrofit2.Call
import retrofit2.Retrofit

abstract class TokenRefresher<T>(
    private val apiClass: Class<T>,
    val storage: CredentialStore,
    private val serverStorage: ResourceOriginStore,
    private val retrofit: Retrofit
) {

    /**
     * Returns null when no platform is stored or it is empty, so refreshToken gives up without
     * sending any request.
     */
    private fun createApi(): T? {
        val host = serverStorage.getPlatform()?.takeIf { it.isNotEmpty() } ?: return null

        return retrofit.newBuilder()
            .baseUrl(host)
            .build()
            .create(apiClass)
    }

    abstract fun requestRefresh(api: T, refreshToken: String): Call<TokenData>

    abstract fun TokenData.extractAccessToken(): String

    abstract fun exchangeForJwt(token: String): String

    abstract fun hasStoredToken(): Boolean

    /**
     * Synchronized on the instance, so concurrent callers run one refresh at a time. execute()
     * below blocks the calling thread.
     */
    @Synchronized
    fun refreshToken(): String? {
        val refreshToken = storage.getRefreshToken() ?: return null
        val api = createApi() ?: return null
        val response = requestRefresh(api, refreshToken).execute()

        // On success the new token pair is saved before the JWT exchange, so a failing exchange
        // leaves the new tokens with the old JWT. The return value is the new refresh token, not
        // the JWT. A successful response with no body returns null and stores nothing.
        if (response.isSuccessful) {
            val body = response.body() ?: return null
            val accessToken = body.extractAccessToken()
            val newRefreshToken = body.refreshToken

            storage.saveTokens(accessToken, newRefreshToken)
            val jwt = exchangeForJwt(accessToken)
            storage.setJwtToken(jwt)
            return newRefreshToken
        }

        // Only a 401 blanks both tokens; other error codes leave storage untouched and just return
        // null.
        if (response.code() == 401) {
            storage.saveTokens("", "")
        }
        return null
    }
}
