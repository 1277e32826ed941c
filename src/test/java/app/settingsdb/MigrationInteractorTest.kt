package app.settingsdb

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidkeystore.AndroidKeyStoreStandIn
import app.archive.AppSettings
import app.archive.BackupRepositoryImpl
import app.archive.DatabaseBackupInfoRepository
import app.archive.DatabaseOriginStore
import app.archive.DatabaseZalvaLixStore
import app.archive2.DestinationDiscovery
import app.archive2.DestinationSettingsState
import app.auth.PasswordAuthSession
import app.backup.DiscoveryConfigData
import app.backup.model.DestinationIpEntity
import app.backup.dashboard.AccountInfoLoader
import app.backup.dashboard.BackupDashboard.ProcessState
import app.backup.dashboard.BackupDashboard.ProcessType
import app.backup.dashboard.BackupProgressTracker
import app.backup.model2.DateFormatter
import app.backup.model2.ErrorResult
import app.di.Destination
import app.di.DestinationRepository
import app.di.DestinationType
import app.di.DestinationWithStats
import app.network.DiscoveredInterceptor
import backup.toDestination
import backup.toDiscoveryEntity
import com.ralrorel.mobile.domain.storage.openDatabase
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.TestDevice

/**
 * The migration from the legacy app (job T10): its Settings.sqlite names the entry point, a cloud
 * or a computer, which becomes a destination with the legacy archive passwords, and the account's
 * log-in is handed to it. Without a server the log-in's archive lookup fails: the dashboard shows
 * the migration's error and the old data is kept.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MigrationInteractorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = openDatabase(context)
    private val repository = Destinations()
    private val secrets = mutableListOf<Pair<String, String>>()

    @After
    fun tearDown() = db.close()

    private fun legacyApp(entryPoint: String, state: String?) {
        SQLiteDatabase.openOrCreateDatabase(File(context.filesDir, "Settings.sqlite"), null).use { sqlite ->
            sqlite.execSQL("CREATE TABLE Properties (Name TEXT, Value TEXT)")
            listOf("Login" to """{"Type":"Password","Username":"old@example.org"}""", "ArchiveRecordsKey" to "records",
                "CurrentEntryPoint" to entryPoint, "Settings" to """{"ContinuousBackup":"Disabled","Protection":5}"""
            ).forEach { sqlite.execSQL("INSERT INTO Properties VALUES (?, ?)", arrayOf(it.first, it.second)) }
        }
        SQLiteDatabase.openOrCreateDatabase(File(context.noBackupFilesDir, "State.sqlite"), null).use { sqlite ->
            sqlite.execSQL("CREATE TABLE Properties (Name TEXT, Value TEXT)")
            state?.let { sqlite.execSQL("INSERT INTO Properties VALUES ('DiscoveryResult', ?)", arrayOf(it)) }
        }
        val account = Account("old@example.org", "legacy.type")
        AccountManager.get(context).addAccountExplicitly(account, "secret", null)
        AccountManager.get(context).setUserData(account, "records", """{"archive-1":{"Password":"p1","Restrictions":0}}""")
    }

    private fun migrate(): Destination {
        AndroidKeyStoreStandIn.install()
        DateFormatter.initFormats()
        val interactor = MigrationInteractor(
            DestinationDiscovery(context, repository, TestDevice), DestinationSettingsState(repository, AppSettings(context))
        )
        val result = interactor.migrate(context, "legacy.type")

        assertTrue(result.toString(), result is ErrorResult<*>)
        assertEquals(listOf("migration" to true), repository.locks)
        assertFalse(interactor.shouldRemoveOldData(context, "legacy.type", RemoveOldDataType.REMOVE_OLD_DATA_IF_SUCCESS, result))
        assertEquals("migration" to false, repository.locks.last())
        assertTrue(LegacyDataMigrator.hasSettingsDatabase(context))

        val destination = repository.list.single()
        assertEquals("p1", destination.statistics.getZalvaLix("archive-1"))
        assertEquals(listOf("old@example.org" to "secret"), secrets)
        assertEquals(ProcessType.MIGRATION, destination.encryptionKey.currentProcess.processType)
        assertEquals(ProcessState.ERROR, destination.encryptionKey.currentProcess.processState)
        return destination
    }

    @Test
    fun aCloudEntryPointBecomesACloudDestination() {
        legacyApp("""{"Address":"https://cloud.example/","Options":0,"DiscoveryConfig":null}""", null)
        val destination = migrate()
        assertEquals(DestinationType.CLOUD, destination.type)
        assertEquals("https://cloud.example/", destination.origin)
    }

    @Test
    fun aComputerEntryPointBecomesALocalDestination() {
        legacyApp(
            """{"Address":"https://10.0.0.5:4443/","Options":${localEntryPointOptions()},
               "DiscoveryConfig":{"service_name":"desk","ip_list":["10.0.0.5"]}}""",
            """{"Host":"10.0.0.5","Port":4443}"""
        )
        val destination = migrate()
        assertEquals(DestinationType.LOCAL, destination.type)
        assertEquals("https://10.0.0.5:4443/", destination.origin)
        val found = destination.taskScheduler.getDeviceInfo()!!
        assertEquals("desk", found.bonjourServiceName)
        assertEquals(listOf("10.0.0.5"), found.ips)
    }

    /** The app's destinations over the database; each has the roles the migration uses. */
    private inner class Destinations : DestinationRepository {
        val list = mutableListOf<Destination>()
        val locks = mutableListOf<Pair<String, Boolean>>()

        override fun getScheduler() = Schedulers.trampoline()
        override fun getDestinations() = list.toList()
        override fun getDestinationsByType(type: DestinationType) = list.filter { it.type == type }
        override fun getDestinationById(id: String) = list.first { it.id == id }
        override fun saveDestination(destination: Destination) {}
        override fun removeDestination(id: String) {}
        override fun notifyChanged() {}
        override fun observeDestinations() = io.reactivex.Observable.just(list.toList())
        override fun getLastChangeTime() = 0L
        override fun setLocked(locker: String, locked: Boolean) { locks += locker to locked }
        override fun isLockedDestinationsChanges() = locks.lastOrNull()?.second == true

        override fun createDestination(
            id: String, archiveId: String, type: DestinationType, origin: String,
            metaData: MutableMap<String, String>?, discoveryConfig: DiscoveryConfigData?, checkCertificates: Boolean
        ): Destination {
            val info = DatabaseBackupInfoRepository(id, db)
            val origins = DatabaseOriginStore(id, db)
            val passwords = DatabaseZalvaLixStore(id, db, context)
            val session = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PasswordAuthSession::class.java)) { _, method, args ->
                if (method.name == "saveSecret") secrets += args[0] as String to String(args[1] as CharArray)
                if (method.name == "isLoggedIn") secrets.isNotEmpty() else null
            }
            val getters = mapOf(
                "getId" to id, "getPath" to archiveId, "getType" to type, "getOrigin" to origin,
                "getMetadata" to metaData, "getName" to metaData?.get("name"), "isEnabled" to true,
                "getTaskScheduler" to origins, "getDestinationInfo" to info, "getStatistics" to passwords,
                "getCredentials" to session, "getBackupStatistics" to DiscoveredInterceptor(origins, passwords),
                "getEncryptionKey" to BackupProgressTracker(AccountInfoLoader(type, id, this), id, this, BackupRepositoryImpl(db), info),
            )
            lateinit var destination: Destination
            destination = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DestinationWithStats::class.java)) { _, method, args ->
                when (method.name) {
                    "equals" -> destination === args[0]
                    "hashCode" -> id.hashCode()
                    "toString" -> "$type $id $origin"
                    // No archive cache: the archive lookup after the log-in fails as without a server.
                    else -> getters[method.name]
                }
            } as Destination
            db.resourceDao.save(toDestination(destination))
            db.cacheDao.save(toDiscoveryEntity(destination, discoveryConfig, checkCertificates))
            discoveryConfig?.ips?.let { ips -> db.settingsDao.saveJobs(ips.map { DestinationIpEntity(id, it) }) }
            list += destination
            return destination
        }
    }
}
