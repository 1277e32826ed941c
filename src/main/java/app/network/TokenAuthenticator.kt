package app.network

import app.auth.TokenRefresher
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Answers a 401 of the authorized client: the session's refresher trades the stored refresh token
 * for new tokens, and the request is sent once more. [JwtInterceptor] puts the new JWT on it.
 */
class TokenAuthenticator(private val tokenRefresher: TokenRefresher<*>) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // One refresh per request: a 401 that answers a request already sent after a refresh is
        // final, and so is a session that the refresher does not serve.
        if (response.priorResponse?.code == 401 || !tokenRefresher.hasStoredToken()) {
            return null
        }
        tokenRefresher.refreshToken() ?: return null
        return response.request
    }
}
