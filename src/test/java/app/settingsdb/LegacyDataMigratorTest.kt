package app.settingsdb

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidkeystore.AndroidKeyStoreStandIn
import app.archive.AppSettings
import app.archive.DatabaseBackupInfoRepository
import app.archive.DatabaseZalvaLixStore
import app.archive2.DestinationSettingsState
import app.di.DestinationRepository
import com.ralrorel.mobile.domain.storage.addDestination
import com.ralrorel.mobile.domain.storage.openDatabase
import java.io.File
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The migration from the older app (job B: legacy migration): its Settings.sqlite and State.sqlite
 * properties, its accounts' passwords and archive records, written into a destination's stores.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LegacyDataMigratorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val accounts = AccountManager.get(context)
    private val db = openDatabase(context).apply { addDestination("d1") }

    @After
    fun tearDown() = db.close()

    private fun properties(file: File, vararg rows: Pair<String, String>) {
        SQLiteDatabase.openOrCreateDatabase(file, null).use { sqlite ->
            sqlite.execSQL("CREATE TABLE Properties (Name TEXT, Value TEXT)")
            rows.forEach { (name, value) -> sqlite.execSQL("INSERT INTO Properties VALUES (?, ?)", arrayOf(name, value)) }
        }
    }

    private fun legacyData() {
        properties(
            File(context.filesDir, "Settings.sqlite"),
            "Login" to """{"Type":"Password","Username":"old@example.org"}""",
            "ArchiveRecordsKey" to " \"records\" ",
            "Settings" to """{"ContinuousBackup":"Disabled","Protection":5,"RequiredNetworkReachability":"Cellular"}"""
        )
        properties(File(context.noBackupFilesDir, "State.sqlite"), "DiscoveryResult" to """{"Host":"10.0.0.5","Port":443}""")
        val account = Account("old@example.org", "legacy.type")
        accounts.addAccountExplicitly(account, " \"secret\"\n", null)
        accounts.setUserData(account, "records", """{"archive-1":{"Password":"p1","Restrictions":0}}""")
        accounts.addAccountExplicitly(Account("nobody@example.org", "legacy.type"), "null\n", null)
    }

    @Test
    fun theOldAppsSettingsAccountsAndArchivePasswordsAreReadAndImported() {
        legacyData()
        val settings = LegacyDataMigrator.readSettingsProperties(context)
        val state = LegacyDataMigrator.readStateProperties(context)
        val passwords = LegacyDataMigrator.getAccountPasswords(context, "legacy.type")
        val records = LegacyDataMigrator.readArchiveRecords(context, "legacy.type", passwords.keySet().toList(), settings)

        assertTrue(LegacyDataMigrator.hasSettingsDatabase(context))
        assertEquals("""{"Host":"10.0.0.5","Port":443}""", state.getAsString("DiscoveryResult"))
        // The password is trimmed and unquoted; an account whose password is "null" is left out.
        assertEquals(setOf("old@example.org"), passwords.keySet())
        assertArrayEquals("secret".toByteArray(), passwords.getAsByteArray("old@example.org"))
        assertEquals(setOf("archive-1"), records.keySet())

        AndroidKeyStoreStandIn.install()
        val zalvaLix = DatabaseZalvaLixStore("d1", db, context)
        val appSettings = AppSettings(context)
        val destinationSettings = DestinationSettingsState(noDestinations(), appSettings)
        val backupInfo = DatabaseBackupInfoRepository("d1", db)
        MigrationDataImporter(zalvaLix, destinationSettings, backupInfo).apply {
            importPasswords(records)
            importSettings(settings)
        }

        assertEquals("p1", zalvaLix.getZalvaLix("archive-1"))
        assertFalse(destinationSettings.isRoaming)
        assertFalse(destinationSettings.isWifiOnly)
        assertEquals(5, backupInfo.getBackupInfo().desiredResources)
    }

    @Test
    fun removingTheOldDataDeletesItsDatabasesAndAccounts() {
        legacyData()

        assertTrue(LegacyDataMigrator.removeOldAccountsData(context, "legacy.type"))

        assertFalse(LegacyDataMigrator.hasSettingsDatabase(context))
        assertFalse(File(context.noBackupFilesDir, "State.sqlite").exists())
        assertEquals(0, accounts.getAccountsByType("legacy.type").size)
    }

    private fun noDestinations() = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DestinationRepository::class.java)) { _, _, _ ->
        null
    } as DestinationRepository
}
