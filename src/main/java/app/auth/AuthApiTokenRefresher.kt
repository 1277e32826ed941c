/*
 * Binds TokenRefresher to TokenRefreshApi. It sends an OAuth refresh-token grant and turns the new
 * access token into a JWT through AuthResolver.fetchJwt against the stored platform URL.
 */
package app.auth

import com.ralrorel.mobile.domain.entity.TokenData
import app.api3.TokenRefreshApi
import app.archive.CredentialStore
import app.archive.ResourceOriginStore
import retrofit2.Call
import retrofit2.Retrofit

class AuthApiTokenRefresher(
    private val authResolver: AuthResolver,
    storage: CredentialStore,
    private val serverStorage2: ResourceOriginStore,
    private val retrofit2: Retrofit
) : TokenRefresher<TokenRefreshApi>(
    TokenRefreshApi::class.java,
    storage,
    serverStorage2,
    retrofit2
) {

    override fun requestRefresh(
        api: TokenRefreshApi,
        refreshToken: String
    ): Call<TokenData> {
        // The scopes are joined with spaces, so the scope field reads "openid offline_access".
        return api.refreshToken(
            "YOUR_OAUTH_CLIENT_ID",
            "refresh_token",
            refreshToken,
            oauthScopes.joinToString(" ")
        )
    }

    override fun TokenData.extractAccessToken(): String =
        accessToken

    /**
     * refreshToken calls this only after createApi found a non-empty platform, so the !! holds
     * unless the platform is cleared in between.
     */
    override fun exchangeForJwt(token: String): String =
        authResolver.fetchJwt(serverStorage2.getPlatform()!!, token)

    override fun hasStoredToken(): Boolean =
        storage.isOauth()
}
