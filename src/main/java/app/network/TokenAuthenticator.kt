package app.network

import app.auth.TokenRefresher
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Answers a 401 of the authorized client: the refresher of the stored session (a password log-in's
 * or an OAuth one's, each knows its own) trades the stored refresh token for new tokens, and the
 * request is sent once more. [JwtInterceptor] puts the new JWT on it.
 */
class TokenAuthenticator(private vararg val tokenRefreshers: TokenRefresher<*>) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // One refresh per request: a 401 that answers a request already sent after a refresh is
        // final, and so is a session that no refresher serves.
        if (response.priorResponse?.code == 401) {
            return null
        }
        val tokenRefresher = tokenRefreshers.firstOrNull { it.hasStoredToken() } ?: return null
        tokenRefresher.refreshToken() ?: return null
        return response.request
    }
}
