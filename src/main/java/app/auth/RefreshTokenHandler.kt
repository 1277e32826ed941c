/*
 * Supplies the hooks that TokenRefresher needs for sessions opened with a password. It calls the
 * v1 refresh endpoint with the refresh_token grant and takes the response's idToken as the new
 * token. It returns that token unchanged in place of a separate JWT exchange.
 */
package app.auth

import app.api3.LegacyTokenRefreshApi
import app.archive.CredentialStore
import app.archive.ResourceOriginStore
import com.ralrorel.mobile.domain.entity.TokenData
import retrofit2.Call
import retrofit2.Retrofit

class RefreshTokenHandler(
    storage: CredentialStore,
    serverStorage: ResourceOriginStore,
    private val retrofit: Retrofit,
    ) :
    TokenRefresher<LegacyTokenRefreshApi>(
        apiClass = LegacyTokenRefreshApi::class.java,
        storage = storage,
        serverStorage = serverStorage,
        retrofit = retrofit,
        ) {

    override fun requestRefresh(api: LegacyTokenRefreshApi, refreshToken: String): Call<TokenData> {
        return api.refreshTokenV1(grantType = "refresh_token", refreshToken = refreshToken)
    }

    override fun TokenData.extractAccessToken(): String = idToken

    override fun exchangeForJwt(accessToken: String): String = accessToken

    /**
     * True only after a password sign-in has marked the store through setPasswordMethod, as
     * AuthServiceImpl does.
     */
    override fun hasStoredToken(): Boolean = storage.isPasswordMethod()
}
