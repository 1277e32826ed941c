/*
 * Runs the OAuth sign-in. It resolves the login's server, hands the authorize and token URLs to a
 * caller-supplied processor that returns an access token and a refresh token, stores them, and
 * then swaps the access token for a JWT. Because it runs inside runLogin, an HTTP failure at any
 * step logs the session out. Success is followed by the platform-kind check.
 */
package app.auth

import com.ralrorel.mobile.App
import app.api3.AccountApi
import app.archive.CredentialStore
import app.archive.ResourceOriginStore
import app.di.DestinationRepository
import app.statusreporter.PlatformResolver
import app.statusreporter.StatusReporter
import java.net.URI

class DefaultOAuthSession(
    authResolver: AuthResolver,
    serverStorage: ResourceOriginStore,
    tokenStorage: CredentialStore,
    authApi: AccountApi,
    platformResolver: PlatformResolver,
    statusReporter: StatusReporter,
    destinationManager: DestinationRepository
) :
    AbstractAuthSession(
        authResolver = authResolver,
        serverStorage = serverStorage,
        tokenStorage = tokenStorage,
        authApi = authApi,
        platformResolver = platformResolver,
        statusReporter = statusReporter,
        destinationManager = destinationManager
    ), OAuthSession {

    override fun startOAuthLogin(
        login: String,
        oAuthRequestProcessor: (
            login: String,
            authUrl: String,
            tokenUrl: String,
            clientId: String,
            scopes: List<String>,
            redirectUrl: String
        ) -> Pair<String, String>
    ) {
        runLogin(login) {
            val (server, logpass) = authResolver.resolveServerLogin(login)

            // The processor's first value is treated as the access token and its second as the
            // refresh token.
            val (token, refresh) =
                oAuthRequestProcessor(
                    login,
                    URI(server).resolve("/api/2/idp/authorize").toString(),
                    URI(server).resolve("/api/2/idp/token").toString(),
                    "YOUR_OAUTH_CLIENT_ID",
                    oauthScopes,
                    "//oauth"
                )
            // Until fetchJwt returns, the stored JWT slot holds the OAuth access token. Platform
            // and from are stored before the exchange. isLoggedIn also needs an origin that is
            // already stored, since this flow never sets one.
            val jwt = run {

                tokenStorage.setJwtToken(token)
                tokenStorage.setRefreshToken(refresh)
                tokenStorage.setOauthMethod()

                serverStorage.setFrom(logpass)
                serverStorage.setPlatform(server)
                authResolver.fetchJwt(server, token)
            }

            // Overwrites the access token stored above with the JWT; the refresh token stays as it
            // was.
            tokenStorage.setJwtToken(jwt)

            App.analytics().logOAuthSignIn()
        }
    }
}
