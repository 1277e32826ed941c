/*
 * Adds OAuth sign-in to a session. The caller's processor receives the authorize and token URLs,
 * client id, scopes and redirect, and returns the tokens.
 */
package app.auth

interface OAuthSession : AuthSession {
    fun startOAuthLogin(
        login: String,
        oAuthRequestProcessor: (
            login: String,
            authUrl: String,
            tokenUrl: String,
            clientId: String,
            scopes: List<String>,
            redirectUrl: String
        ) -> Pair<String, String>
    )
}
