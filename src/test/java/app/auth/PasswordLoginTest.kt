package app.auth

import android.app.Application
import androidkeystore.AndroidKeyStoreStandIn
import com.ralrorel.mobile.domain.exception.HttpResponseException
import com.ralrorel.mobile.domain.storage.addDestination
import com.ralrorel.mobile.domain.storage.openDatabase
import com.ralrorel.mobile.exception.BackupPermissionException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
 * Password log-in (job U2) against the cloud stand-in: the server lookup, the token request and
 * the stores, inside AbstractAuthSession.runLogin with its platform check; log-out revokes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PasswordLoginTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = openDatabase(context).apply { addDestination(DESTINATION_ID) }
    private val cloud = CloudStandIn().apply { start() }
    private val account = cloud.addAccount(CloudStandIn.Account("User@Example.org", "secret"))
    private val graph = run { AndroidKeyStoreStandIn.install(); CloudGraph(cloud, context, db) }
    private val session = graph.session

    @After
    fun tearDown() {
        cloud.stop()
        db.close()
    }

    @Test
    fun aPlatformThatMayBackUpKeepsTheLogin() {
        session.runLogin("user@example.org") { graph.passwordLogin("user@example.org", "secret") }

        assertTrue(session.isLoggedIn())
        assertEquals("User@Example.org", graph.origins.getFrom())
        assertEquals(cloud.url, graph.origins.getPlatform())
        assertTrue(graph.credentials.isPasswordMethod())
        assertEquals(listOf("notifyChanged"), graph.changes)
        // The platform check asked for the backup console with the new token.
        val console = cloud.received.last { it.path == "/api/1/groups/self/backupconsole" }
        assertEquals(graph.credentials.getJwtToken(), console.bearer)
    }

    @Test
    fun aPlatformKindWithoutBackupPermissionLogsOut() {
        account.kind = 10
        assertThrows(BackupPermissionException::class.java) {
            session.runLogin("user@example.org") { graph.passwordLogin("user@example.org", "secret") }
        }
        assertFalse(session.isLoggedIn())
        assertNull(graph.credentials.getRefreshToken())
        assertEquals(1, cloud.revoked.size)
        assertTrue(graph.changes.isNotEmpty())
    }

    @Test
    fun aRejectedPasswordLogsOutAndIsThrown() {
        val wrong = assertThrows(HttpResponseException::class.java) {
            session.runLogin("user@example.org") { graph.passwordLogin("user@example.org", "wrong") }
        }
        assertEquals(401, wrong.code)
        assertFalse(session.isLoggedIn())
        assertEquals(listOf("notifyChanged"), graph.changes)
    }

    @Test
    fun logoutRevokesTheTokenAndClearsTheSession() {
        session.runLogin("user@example.org") { graph.passwordLogin("user@example.org", "secret") }
        val jwt = graph.credentials.getJwtToken()

        session.logout()

        val revoke = cloud.received.single { it.path == "/api/2/idp/revoke_token" }
        assertEquals(mapOf("token" to jwt, "client_id" to "YOUR_OAUTH_CLIENT_ID"), revoke.form)
        assertFalse(session.isLoggedIn())
        assertNull(graph.credentials.getJwtToken())
        assertEquals("", graph.origins.getPlatform())
    }
}
