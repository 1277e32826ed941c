package app.network

import android.app.Application
import androidkeystore.AndroidKeyStoreStandIn
import app.auth.AuthApiTokenRefresher
import com.ralrorel.mobile.domain.exception.HttpResponseException
import com.ralrorel.mobile.domain.storage.addDestination
import com.ralrorel.mobile.domain.storage.openDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.CloudGraph
import standin.CloudStandIn
import standin.DESTINATION_ID

/**
 * Token refresh on 401 (job B8): the authorized client's TokenAuthenticator has the session's
 * refresher trade the refresh token, and JwtInterceptor sends the new JWT on the retried request.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TokenAuthenticatorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = openDatabase(context).apply { addDestination(DESTINATION_ID) }
    private val cloud = CloudStandIn().apply {
        start()
        addAccount(CloudStandIn.Account("user@example.org", "secret"))
    }

    init {
        AndroidKeyStoreStandIn.install()
    }

    @After
    fun tearDown() {
        cloud.stop()
        db.close()
    }

    private fun loggedIn(graph: CloudGraph) = graph.apply {
        passwordLogin("user@example.org", "secret")
        session.invalidateToken()
    }

    @Test
    fun aPasswordSessionRefreshesThroughTheV1EndpointAndRetries() {
        val graph = loggedIn(CloudGraph(cloud, context, db))
        val oldRefresh = graph.credentials.getRefreshToken()

        assertEquals("user@example.org", graph.platformResolver.getGroupsSelf(reset = true).name)

        val refresh = cloud.received.single { it.path == "/api/idp/v1/token" && it.form["grant_type"] == "refresh_token" }
        assertEquals(oldRefresh, refresh.form["refresh_token"])
        assertNotEquals(oldRefresh, graph.credentials.getRefreshToken())
        val calls = cloud.received.filter { it.path == "/api/1/groups/self" }.map { it.bearer }
        assertEquals(listOf(".", graph.credentials.getJwtToken()), calls)
    }

    @Test
    fun anOAuthSessionExchangesTheNewAccessTokenForAScopedJwt() {
        val graph = CloudGraph(cloud, context, db) { AuthApiTokenRefresher(it.authResolver, it.credentials, it.origins, it.retrofit) }
        loggedIn(graph).credentials.setOauthMethod()

        graph.platformResolver.getGroupsSelf(reset = true)

        val refresh = cloud.received.single { it.path == "/api/2/idp/token" }
        assertEquals("openid offline_access", refresh.form["scope"])
        assertEquals("consumer", cloud.received.single { it.path == "/api/1/admins/self/jwt" }.query["scope"])
        assertTrue(graph.credentials.getJwtToken()!!.startsWith("jwt-"))
    }

    @Test
    fun aRefusedRefreshClearsBothTokensAndTheCallFails() {
        val graph = loggedIn(CloudGraph(cloud, context, db))
        graph.credentials.setRefreshToken("unknown")

        val failure = assertThrows(HttpResponseException::class.java) { graph.platformResolver.getGroupsSelf(reset = true) }

        assertEquals(401, failure.code)
        assertEquals("", graph.credentials.getJwtToken())
        assertEquals("", graph.credentials.getRefreshToken())
    }
}
