package app.restore2

import android.app.Application
import analysis.DestinationResourceStore
import androidkeystore.AndroidKeyStoreStandIn
import app.api.EntityApi
import app.archive.CloudArchiveCache
import app.archive.DatabaseZalvaLixStore
import app.archive.WelroLixRepository
import app.archive2.DestinationSettingsState
import app.archive.AppSettings
import app.backup.dashboard.BackupDashboard.ProcessState
import app.di.DestinationType
import app.statusreporter.ResourceResolver
import app.wrm.api.ResourceApi
import collector.DataCollector
import collector.DataCollectorEvent
import com.ralrorel.mobile.domain.exception.CancelException
import com.ralrorel.mobile.domain.storage.openDatabase
import desktop.archive.ObjectId
import java.net.URI
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.CloudGraph
import standin.CloudStandIn
import standin.DESTINATION_ID
import standin.EngineDestination
import standin.desktop.DesktopStandIn
import storage.StorageArchiveResolver

/**
 * Restoring a computer's files (job F7) and cancelling a restore (job F11) through RestoreManager:
 * the files are found through the account's web-restore link, which points at the desktop stand-in
 * (mobile/v3); a cancel is the interrupt OS.stopRestore sends to the restore's thread.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RestoreManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = openDatabase(context)
    private val cloud = CloudStandIn().apply { start() }
    private val desktop = DesktopStandIn().start()

    @After
    fun tearDown() {
        cloud.stop()
        desktop.stop()
        db.close()
    }

    /** The restore service of a cloud destination whose web restore is the desktop stand-in. */
    private fun restoreService(onListing: () -> Unit): RestoreManager {
        cloud.addAccount(CloudStandIn.Account("user@example.org", "secret"))
        cloud.welroLixUrl = desktop.url
        AndroidKeyStoreStandIn.install()
        val engine = EngineDestination(db)
        val graph = CloudGraph(cloud, context, db).apply { passwordLogin("user@example.org", "secret") }
        val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("desktop", desktop.certificate) }
        val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers[0] as X509TrustManager
        val client = graph.authorizedClient.newBuilder()
            .sslSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), null) }.socketFactory, tm)
            .hostnameVerifier { _, _ -> true }
            .addInterceptor(Interceptor { chain ->
                val response = chain.proceed(chain.request())
                if (!chain.request().url.encodedPath.endsWith("/children")) return@Interceptor response
                val body = response.body!!.bytes().toResponseBody(response.body!!.contentType())
                onListing()
                response.newBuilder().body(body).build()
            }).build()
        val retrofit = graph.authorized.newBuilder().client(client).build()
        val entityApi = retrofit.create(EntityApi::class.java)
        val store = DestinationResourceStore(db)
        val passwords = DatabaseZalvaLixStore(DESTINATION_ID, db, context)
        val resolver = StorageArchiveResolver(DESTINATION_ID, DestinationType.CLOUD, graph.session, graph.platformResolver, client, entityApi,
            object : DataCollector {
                override fun reportDesktopServer(uri: URI?) {}
                override fun addServer(serverInfo: DataCollectorEvent) {}
            })
        val archives = CloudArchiveCache(store, passwords, engine.info, resolver, retrofit.create(ResourceApi::class.java), entityApi,
            DESTINATION_ID, { TODO() }, engine.dashboard)
        val desktopFiles = WelroLixRepository(ResourceResolver(graph.amsResolver, retrofit), client, retrofit) { TODO() }
        dashboard = engine.dashboard
        return RestoreManager(archives, desktopFiles, context, engine.dashboard, DestinationSettingsState(engine.repository, AppSettings(context)))
    }

    private lateinit var dashboard: app.backup.dashboard.BackupDashboard

    private fun photos(): Set<ObjectId> {
        val archive = desktop.addArchive(DesktopStandIn.Archive("arch-1", "Laptop", "machine-1"))
        val backup = DesktopStandIn.Backup("backup-1", "Backup 1", "2024-01-01T00:00:00Z").also { archive.backups += it }
        backup.files[""] = mutableListOf(
            DesktopStandIn.FileEntry("a.jpg", "a.jpg", "file", ByteArray(10) { 1 }),
            DesktopStandIn.FileEntry("b.jpg", "b.jpg", "file", ByteArray(20) { 2 }),
        )
        return setOf(ObjectId("arch-1", "backup-1", "", "a.jpg"), ObjectId("arch-1", "backup-1", "", "b.jpg"))
    }

    @Test
    fun aRestoreCancelledWhileCountingDownloadsNothingAndEndsCancelled() {
        val restore = restoreService(onListing = { Thread.currentThread().interrupt() })
        val error = runCatching { restore.restore(photos(), skipDuplicates = true, skipDeleted = true) }.exceptionOrNull()
        Thread.interrupted()
        assertTrue(error.toString(), error is CancelException)
        assertTrue(desktop.received.toString(), desktop.received.any { it.path.endsWith("/children") })
        assertTrue(desktop.received.toString(), desktop.received.none { it.path.endsWith("/content") })
        assertEquals(ProcessState.ERROR, dashboard.currentProcess.processState)
    }
}
