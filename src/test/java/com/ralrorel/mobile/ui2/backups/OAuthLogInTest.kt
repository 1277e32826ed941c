package com.ralrorel.mobile.ui2.backups

import android.content.Intent
import android.net.Uri
import app.archive2.DestinationDiscovery
import app.auth.DefaultOAuthSession
import com.ralrorel.mobile.App
import standin.StandInApp
import com.ralrorel.mobile.domain.exception.HttpResponseException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.SynchronousQueue
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.RedirectUriReceiverActivity
import net.openid.appauth.TokenResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.CloudStandIn
import standin.StandInServers
import standin.offMain
import standin.waitFor

/**
 * The OAuth half of the cloud log-in (job U2). The log-in screen takes it only when AuthResolver.isVersion8OrLater,
 * which AppConfig.isExperimentalFeatureEnabled (false) keeps off, so it starts one step below the screen: the cloud
 * destination the app creates, its DefaultOAuthSession (AuthModule) given a processor that does what
 * CloudLoginPresenter.performOAuthRequest does with AppAuth, the browser's part played by a plain GET of the
 * authorization request that stops at the IdP's redirect back to the app (which AppAuth's receiver, declared in the
 * manifest, takes). The one difference: the stand-in is plain HTTP, which AppAuth's default connection builder
 * refuses, so the token request gets a plain HTTP connection.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class OAuthLogInTest {
    private val cloud = StandInServers.start().cloud
    private val login = cloud.addAccount(CloudStandIn.Account("oauth-${System.nanoTime()}@example.org", "unused")).login

    private val destination = offMain {
        val infra = App.getInfrastructureComponent()
        DestinationDiscovery(infra.context, infra.fileSystem, infra.appSettings).discoverCloud(null, true).blockingGet().second
    }
    private val session = destination.oauthAuthorization as DefaultOAuthSession

    /** performOAuthRequest's steps; [afterExchange] runs once the tokens are in hand. */
    private fun appAuth(afterExchange: (TokenResponse) -> Unit = {}) = { login: String, authUrl: String, tokenUrl: String, clientId: String, scopes: List<String>, redirectPath: String ->
        val config = AuthorizationServiceConfiguration(Uri.parse(authUrl), Uri.parse(tokenUrl))
        val redirectUri = Uri.Builder().scheme("com.example.cloudbackup").path(redirectPath).build()
        val request = AuthorizationRequest.Builder(config, clientId, "code", redirectUri)
            .setScopes(scopes).setPrompt("login").setLoginHint(login).setNonce(null).build()
        // The browser: the IdP answers the request with a redirect to the app's URI, which carries the code.
        val browser = URL(request.toUri().toString()).openConnection() as HttpURLConnection
        browser.instanceFollowRedirects = false
        val redirect = Uri.parse(browser.getHeaderField("Location"))
        val receiver = App.instance().packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE), 0)
        check(receiver?.activityInfo?.name == RedirectUriReceiverActivity::class.java.name) { "no activity takes the redirect $redirect" }
        val authResponse = AuthorizationResponse.fromIntent(AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent())!!
        val service = AuthorizationService(App.instance(), AppAuthConfiguration.Builder()
            .setConnectionBuilder { uri -> URL(uri.toString()).openConnection() as HttpURLConnection }.build())
        val exchange = SynchronousQueue<Result<TokenResponse>>()
        service.performTokenRequest(authResponse.createTokenExchangeRequest()) { response, e ->
            exchange.put(if (response != null) Result.success(response) else Result.failure(e!!))
        }
        val tokens = exchange.take().getOrThrow()
        service.dispose()
        afterExchange(tokens)
        tokens.accessToken!! to tokens.refreshToken!!
    }

    /** Runs the log-in on a worker, as the presenter does, the main looper turning (AppAuth answers on it). */
    private fun startOAuthLogin(processor: (String, String, String, String, List<String>, String) -> Pair<String, String>) {
        val run = Executors.newSingleThreadExecutor().submit { session.startOAuthLogin(login, processor) }
        waitFor("the OAuth log-in") { run.isDone }
        try { run.get() } catch (e: ExecutionException) { throw e.cause!! }
    }

    @Test
    fun theBrowsersCodeIsExchangedAndTheDestinationLoggedIn() {
        startOAuthLogin(appAuth())

        val authorize = cloud.received.last { it.path == "/api/2/idp/authorize" }.query
        assertEquals(login, authorize["login_hint"])
        assertEquals("YOUR_OAUTH_CLIENT_ID", authorize["client_id"])
        assertEquals("openid offline_access", authorize["scope"])
        assertEquals("com.example.cloudbackup://oauth", authorize["redirect_uri"])
        // The exchange's access token asked for the JWT of the group's scope (customer type 1), which is stored.
        val exchange = cloud.received.last { it.path == "/api/2/idp/token" }.form
        assertEquals("authorization_code", exchange["grant_type"])
        val jwtRequest = cloud.received.last { it.path == "/api/1/admins/self/jwt" }
        assertEquals("consumer", jwtRequest.query["scope"])
        offMain {
            val jwt = session.tokenStorage.getJwtToken()!!
            assertTrue(jwt.startsWith("jwt-"))
            assertEquals(jwt, cloud.received.last { it.path == "/api/1/groups/self/backupconsole" }.bearer)
            assertTrue(session.tokenStorage.isOauth())
            assertEquals(cloud.url, session.serverStorage.getPlatform())
            assertEquals(login, session.serverStorage.getFrom())
            assertTrue(destination.isEnabled)
        }
    }

    @Test
    fun aTokenTheCloudRefusesAfterTheExchangeLogsOutAndRevokesIt() {
        var accessToken: String? = null
        val refused = try {
            startOAuthLogin(appAuth { accessToken = it.accessToken; cloud.endSessions(login) })
            null
        } catch (e: HttpResponseException) {
            e
        }

        assertEquals(401, refused?.code)
        // Stored before the JWT was asked for, the access token was revoked by the log-out.
        assertEquals(accessToken, cloud.received.last { it.path == "/api/2/idp/revoke_token" }.form["token"])
        assertFalse(offMain { session.isLoggedIn() })
    }
}
