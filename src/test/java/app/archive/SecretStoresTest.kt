package app.archive

import android.app.Application
import androidkeystore.AndroidKeyStoreStandIn
import com.ralrorel.mobile.domain.storage.addDestination
import com.ralrorel.mobile.domain.storage.openDatabase
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Credentials and archive passwords, kept encrypted with keystore keys in the Maps table. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecretStoresTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = openDatabase(context)

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        db.addDestination("d1")
    }

    @After
    fun close() = db.close()

    @Test
    fun credentialsAreSavedEncryptedReadBackAndCleared() {
        val store = EncryptedCredentialStore("d1", db, context)
        store.saveTokens("jwt-1", "refresh-1")
        store.setLogin("user@example.org")
        store.setPassword("pa55".toCharArray())
        store.setOauthMethod()

        val stored = db.policyDao.get("d1")!!.secondaryStore.values
        assertFalse(stored.values.any { it!!.contains("jwt-1") || it.contains("pa55") })

        // A new store has an empty cache, so it reads and decrypts what the database holds.
        val again = DefaultCredentialStore("d1", db, context)
        assertEquals("jwt-1", again.getJwtToken())
        assertEquals("refresh-1", again.getRefreshToken())
        assertEquals("user@example.org", again.getLogin())
        assertArrayEquals("pa55".toCharArray(), again.getPassword())
        assertTrue(again.isOauth())
        assertFalse(again.isPasswordMethod())

        again.clearCredentials()
        val afterLogout = EncryptedCredentialStore("d1", db, context)
        assertNull(afterLogout.getLogin())
        assertNull(afterLogout.getPassword())
        assertEquals("jwt-1", afterLogout.getJwtToken())

        afterLogout.clear()
        assertNull(EncryptedCredentialStore("d1", db, context).getJwtToken())
        assertFalse(EncryptedCredentialStore("d1", db, context).isOauth())
    }

    @Test
    fun aValueTheKeyCannotDecryptReadsAsNull() {
        EncryptedCredentialStore("d1", db, context).setLogin("user")
        val entity = db.policyDao.get("d1")!!
        entity.secondaryStore.values["login"] = "bm90IGVuY3J5cHRlZA=="
        db.policyDao.save(entity)
        assertNull(EncryptedCredentialStore("d1", db, context).getLogin())
    }

    @Test
    fun archivePasswordsAreSavedReadCountedAndRemoved() {
        val store = DatabaseZalvaLixStore("d1", db, context)
        store.putZalvaLixSync("a1", "first")
        store.putZalvaLixSync("a2", "second")
        assertFalse(db.policyDao.get("d1")!!.primaryStore.values.containsValue("first"))

        val again = DatabaseZalvaLixStore("d1", db, context)
        assertEquals("first", again.getZalvaLix("a1"))
        assertEquals("second", again.getZalvaLixSync("a2"))
        assertEquals(2, again.countArchivePasswords())

        again.removeZalvaLix("a1")
        assertNull(again.getZalvaLix("a1"))
        assertEquals(1, again.countArchivePasswords())

        again.forgetAllArchivesPasswords().blockingAwait()
        assertEquals(0, again.countArchivePasswords())
        assertNull(again.getZalvaLixSync("a2"))
    }

    @Test
    fun aOneTimePasswordIsUsedOnceAndNeverSaved() {
        val store = DatabaseZalvaLixStore("d1", db, context)
        store.putZalvaLixSync("a1", "saved")
        store.putOneTimeUsageZalvaLix("a1", "once", saveInFuture = true)
        assertEquals("once", store.getZalvaLixSync("a1"))
        assertEquals("saved", store.getZalvaLixSync("a1"))

        store.putOneTimeUsageZalvaLix("a2", "typed")
        assertEquals("typed" to false, store.takeOneTimePassword("a2"))
        assertNull(store.takeOneTimePassword("a2"))
        assertEquals(1, store.countArchivePasswords())
    }
}
