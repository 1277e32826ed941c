package app.backup2

import android.app.Application
import analysis.DestinationResourceStore
import analysis.ResourceAnalyzer
import analysis.ResourceType
import analysis.StatisticsDataSource
import androidkeystore.AndroidKeyStoreStandIn
import app.api.EntityApi
import app.backup.dashboard.BackupProgress
import app.backup.dashboard.Statistic
import app.destination.cloud.executeForBody
import app.model.ResourceKind
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.ralrorel.mobile.domain.wrm.entity.deserializer.PropertyMapTypeAdapter
import app.network.converter.StringConverterFactory
import app.network.converter.ValidatingConverterFactory
import app.wrm.api.ResourceApi
import com.ralrorel.mobile.domain.storage.openDatabase
import java.net.URI
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import standin.ARCHIVE_ID
import standin.CloudGraph
import standin.CloudStandIn
import standin.EngineDestination
import standin.PhoneContent

/**
 * The upload of a backup (job B1, its ResourceUploader part) into the cloud stand-in's WRM storage,
 * driven as ContentBackup drives it for contacts and photos: what the analysis found is sent, the
 * data is then on the server, and the next backup sends only what changed since.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceUploaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = openDatabase(context)
    private val phone = PhoneContent(context)
    private val engine = EngineDestination(db)
    private val cloud = CloudStandIn().apply { start() }
    private val graph = run {
        cloud.addAccount(CloudStandIn.Account("user@example.org", "secret"))
        AndroidKeyStoreStandIn.install()
        CloudGraph(cloud, context, db).apply { passwordLogin("user@example.org", "secret") }
    }
    private val wrm = Retrofit.Builder().baseUrl(cloud.url).client(graph.authorizedClient)
        .addConverterFactory(StringConverterFactory.create())
        // The network Gson of NetworkSecurityModule (DI area, not in the build yet), as far as WRM answers need it.
        .addConverterFactory(ValidatingConverterFactory(GsonBuilder()
            .registerTypeAdapter(TypeToken.getParameterized(MutableMap::class.java, String::class.java, Any::class.java).type, PropertyMapTypeAdapter())
            .create()))
        .build()
    private val backupApi = wrm.create(ResourceApi::class.java)
    private val browsingApi = wrm.create(EntityApi::class.java)

    @After
    fun tearDown() = cloud.stop()

    /** The archive, its backup and the backup's device, as the archive cache creates them. */
    private val backup = URI(cloud.url).let { base ->
        val archive = backupApi.createResource(base.resolve(cloud.wrm.archivesPath).toString(), """{"name": "$ARCHIVE_ID"}""").executeForBody()
        val backup = backupApi.createResource(base.resolve(archive["backups"]).toString(), "{}").executeForBody()
        base.resolve(backup.link)
    }
    private val device = backupApi.createResource(backup.resolve("device/").toString(), "{}").executeForBody()

    /** What one backup left: its progress, and the contacts and photos collections it sent to. */
    private class Run(val progress: BackupProgress, val contacts: URI, val photos: URI)

    /** One backup of contacts and photos: the analysis, then the upload as ContentBackup runs it. */
    private fun backUp(): Run {
        val store = DestinationResourceStore(db)
        val types = setOf(ResourceType.CONTACT_GROUP, ResourceType.CONTACT, ResourceType.PHOTO)
        assertTrue(ResourceAnalyzer(context, store).analyze(setOf(engine.destination), types)
            .getValue(engine.id).ignoreElements().blockingAwait(60, TimeUnit.SECONDS))
        val statistics = StatisticsDataSource(engine.id, db)
        val progress = engine.dashboard.newProgress(BackupProgress.OperationType.BACKUP)
        listOf(ResourceKind.Contacts, ResourceKind.Photos).forEach { progress.getOrCreateStatistic(it) { Statistic(it, progress) } }
        val uploader = ResourceUploader(context.contentResolver, browsingApi, backupApi, backup, statistics, progress)
        val contactRoots = ContactsRootCache(backupApi, backup.resolve(device["contacts"]))
        val mediaRoots = MediaRootCache(backupApi, backup.resolve(device["photos"]))

        uploader.syncAll(ResourceKind.Contacts, ResourceType.CONTACT_GROUP, Long::class, contactRoots::getRootInfo, ContactAccountLinks::groups)
        uploader.syncAll(ResourceKind.Contacts, ResourceType.CONTACT, Long::class, contactRoots::getRootInfo, ContactAccountLinks::contacts)
        uploader.syncAll(ResourceKind.Photos, ResourceType.PHOTO, String::class, mediaRoots::getRootInfo, MediaRootLinks::assets)
        // Committed: what was sent becomes what the destination holds.
        statistics.deleteBackupStatistics("backup")
        return Run(progress, contactRoots.getRoots().values.singleOrNull()?.contacts ?: backup, mediaRoots.getRoots().values.singleOrNull()?.assets ?: backup)
    }

    private fun onServer(collection: URI) = cloud.wrm.children(collection.rawPath).associateBy { it["displayName"].asString }

    private fun vCard(contact: com.google.gson.JsonObject) = String(cloud.wrm.body(contact["link"].asString + "vcard/body/")!!)

    @Test
    fun contactsAndPhotosAreUploadedThenOnlyWhatChangedIsSentAgain() {
        val ann = phone.contact("Ann", "+1 555 0100")
        phone.contact("Bob", "+1 555 0199")
        val photo = ByteArray(3000) { (it % 251).toByte() }
        phone.photo("a.jpg", photo)
        val other = phone.photo("b.jpg")

        val first = backUp()

        val contacts = onServer(first.contacts)
        assertEquals(setOf("Ann", "Bob"), contacts.keys)
        assertTrue(contacts.values.all { it["complete"]?.asBoolean == true })
        assertTrue(vCard(contacts.getValue("Ann")).let { it.contains("Ann") && it.contains("555 0100") })
        val photos = onServer(first.photos)
        assertEquals(setOf("a.jpg", "b.jpg"), photos.keys)
        assertArrayEquals(photo, cloud.wrm.body(photos.getValue("a.jpg")["link"].asString + "content/body/"))
        // The backup's progress counted every item, and every byte of the photos as it went out.
        val photosDone = first.progress.getStatistic(ResourceKind.Photos)!!
        assertEquals(2L to 6000L, photosDone.itemsDone to photosDone.sizeDone)
        assertEquals(2L, first.progress.getStatistic(ResourceKind.Contacts)!!.itemsDone)

        // Ann gets a new number and b.jpg is deleted on the phone: the next backup sends just that,
        // the contact (its account's folder, the contact, its vCard, its completion) and the deletion.
        phone.changeNumber(ann, "+1 555 0177")
        phone.delete(other)
        val before = cloud.received.size
        val second = backUp()
        val sent = cloud.received.drop(before).filter { it.method != "GET" }
        assertEquals(sent.joinToString("\n"), 5, sent.size)
        val now = onServer(second.contacts)
        assertEquals(setOf("Ann", "Bob"), now.keys)
        assertTrue(vCard(now.getValue("Ann")).contains("555 0177"))
        assertEquals(setOf("a.jpg"), onServer(first.photos).keys)
    }
}
