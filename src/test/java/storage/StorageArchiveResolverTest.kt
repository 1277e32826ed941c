package storage

import android.app.Application
import androidkeystore.AndroidKeyStoreStandIn
import app.api.EntityApi
import app.destination.cloud.executeForBody
import app.destination.cloud.pageIterator
import app.di.DestinationType
import app.network.ArchiveProvider
import app.network.LogRedactor
import app.network.converter.ValidatingConverterFactory
import app.pagination.LinkItem
import app.wrm.api.ResourceApi
import collector.DataCollector
import collector.DataCollectorEvent
import com.google.gson.Gson
import com.ralrorel.mobile.domain.storage.addDestination
import com.ralrorel.mobile.domain.storage.openDatabase
import com.ralrorel.mobile.domain.wrm.entity.EncryptionEntity
import com.ralrorel.mobile.domain.wrm.entity.MobileArchiveEntity
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
 * The destination's storage: from the account's group and data storages to the WRM archives URL,
 * whose paged listing the app walks page by page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StorageArchiveResolverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = openDatabase(context).apply { addDestination(DESTINATION_ID) }
    private val cloud = CloudStandIn().apply {
        start()
        addAccount(CloudStandIn.Account("user@example.org", "secret"))
    }
    private val graph = run {
        AndroidKeyStoreStandIn.install()
        CloudGraph(cloud, context, db).apply { passwordLogin("user@example.org", "secret") }
    }
    private val log = mutableListOf<String>()
    private val client = graph.authorizedClient.newBuilder()
        .addInterceptor(ArchiveProvider(setOf("application/json"), LogRedactor(setOf(), setOf(), mapOf(), setOf(), mapOf())) { log += it }
            .apply { level = ArchiveProvider.Level.BODY })
        .build()
    private val retrofit = graph.authorized.newBuilder().client(client)
        .addConverterFactory(ValidatingConverterFactory(Gson())).build()
    private val entityApi = retrofit.create(EntityApi::class.java)
    private val resourceApi = retrofit.create(ResourceApi::class.java)
    private val events = mutableListOf<DataCollectorEvent>()
    private val resolver = StorageArchiveResolver(DESTINATION_ID, DestinationType.CLOUD, graph.session, graph.platformResolver, client, entityApi,
        object : DataCollector {
            override fun reportDesktopServer(uri: URI?) {}
            override fun addServer(serverInfo: DataCollectorEvent) { events += serverInfo }
        })

    @After
    fun tearDown() {
        cloud.stop()
        db.close()
    }

    @Test
    fun theArchivesUrlIsFoundThroughTheDefaultStorageAndPasswordsStayOutOfTheLog() {
        val archives = resolver.getArchivesUrl()

        assertEquals(URI.create(cloud.url + "wrm/v2/archives/"), archives)
        assertEquals(URI.create(cloud.url + "wrm/"), events.single().welroLixUrl)
        assertEquals("standin", events.single().serverVersion)

        log.clear()
        resourceApi.createArchive(archives.toString(),
            MobileArchiveEntity(LinkItem("Phone", "a1", "", null), EncryptionEntity(true, "pa55"), null, "a1")).executeForBody()
        assertTrue(cloud.received.last().text.contains("pa55"))
        val requestLog = log.takeWhile { !it.startsWith("<--") }
        assertTrue(requestLog.any { it.contains("-omitted-") })
        assertFalse(requestLog.any { it.contains("pa55") })
    }

    @Test
    fun pagesAreFollowedUntilNoTokenIsLeft() {
        val archives = resolver.getArchivesUrl()
        (1..5).forEach {
            resourceApi.createArchive(archives.toString(), MobileArchiveEntity(name = "archive-$it")).executeForBody()
        }
        cloud.wrm.pageSize = 2

        val pages = pageIterator(archives) { entityApi.getMobileArchives(it.toString(), true, "lastBackup.device").executeForBody() }
            .asSequence().map { page -> page.map { it.id } }.toList()

        assertEquals(listOf(listOf("archive-1", "archive-2"), listOf("archive-3", "archive-4"), listOf("archive-5")), pages)
    }
}
