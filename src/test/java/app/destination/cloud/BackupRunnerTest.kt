package app.destination.cloud

import android.app.Application
import app.archive.AppSettings
import app.archive2.DestinationSettingsState
import app.backup.dashboard.BackupDashboard.ProcessState
import app.backup.dashboard.BackupDashboard.ProcessType
import app.backup.model2.PermissionHelper
import app.connectivity.OperationScheduler
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import analysis.DestinationResourceStore
import analysis.ResourceAnalyzer
import analysis.StatisticsDataSource
import androidkeystore.AndroidKeyStoreStandIn
import app.api.EntityApi
import app.archive.BackupRepositoryImpl
import app.archive.CloudArchiveCache
import app.archive.DatabaseBackupInfoRepository
import app.archive.DatabaseZalvaLixStore
import app.archive.WelroLixRepository
import app.backup.dashboard.AccountInfoLoader
import app.backup.dashboard.BackupProgressTracker
import app.backup2.ContentBackup
import app.di.DestinationRepository
import app.di.DestinationType
import app.model.ResourceKind
import app.di.factory.NetworkSecurityModule
import app.network.DiscoveredInterceptor
import app.statusreporter.ResourceResolver
import app.wrm.api.ResourceApi
import collector.DataCollector
import collector.DataCollectorEvent
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ralrorel.mobile.domain.exception.ArchiveIsLockedException
import com.ralrorel.mobile.domain.exception.ArchiveSessionExpiredException
import com.ralrorel.mobile.domain.exception.HttpResponseException
import com.ralrorel.mobile.domain.exception.OutOfDevicesException
import com.ralrorel.mobile.domain.exception.OutOfStorageException
import com.ralrorel.mobile.domain.storage.addDestination
import com.ralrorel.mobile.domain.storage.openDatabase
import com.ralrorel.mobile.domain.wrm.backup.WrmBackupException
import java.net.URI
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import storage.StorageArchiveResolver
import standin.ARCHIVE_ID
import standin.CloudGraph
import standin.CloudStandIn
import standin.DESTINATION_ID
import standin.PhoneContent
import standin.TestDevice
import standin.proxy

/**
 * A backup (job B1) as the destination runs it: its health role (BackupRunner) analyzes the phone
 * and hands over to ContentBackup, which creates the archive in the cloud stand-in's WRM storage
 * and uploads into it; before that the account's storage quota and the device's backup permission
 * are checked, and an expired archive session starts the run over, at most three times. A later
 * backup sends only what changed, by the phone's record of the last backup, rebuilt from the server
 * when lost; an archive the server reports locked stops the run. Run by OperationScheduler, the
 * backup's progress and its end (or failure) show on the destination's dashboard.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupRunnerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = openDatabase(context).apply { addDestination(DESTINATION_ID) }
    private val phone = PhoneContent(context)
    private val cloud = CloudStandIn().apply { start() }

    /** Archive lookups answered 410 (archive session expired) while this is above zero. */
    @Volatile private var expiredSessions = 0
    private var archiveLookups = 0

    /** New backups refused as the server refuses them while another device writes the archive. */
    @Volatile private var archiveLocked = false

    /** The photos' contents refused as a server refuses a request it can't take (400). */
    @Volatile private var photosRefused = false

    @After
    fun tearDown() {
        cloud.stop()
        db.close()
    }

    /** The cloud destination with the objects the app's destination module gives it. */
    private fun destination(account: CloudStandIn.Account): CloudDestinationItem {
        cloud.addAccount(account)
        AndroidKeyStoreStandIn.install()
        val graph = CloudGraph(cloud, context, db).apply { passwordLogin(account.login, account.password) }
        val client = graph.authorizedClient.newBuilder().addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val lookup = request.method == "GET" && request.url.encodedPath.endsWith("/v2/archives/")
                if (lookup) archiveLookups++
                val newBackup = request.method == "POST" && request.url.encodedPath.endsWith("/backups/")
                fun answer(code: Int, message: String, body: String = "{}") = Response.Builder().request(request)
                    .protocol(Protocol.HTTP_1_1).code(code).message(message).body(body.toResponseBody()).build()
                return if (lookup && expiredSessions-- > 0) {
                    answer(410, "Gone")
                } else if (newBackup && archiveLocked) {
                    answer(409, "Conflict", """{"message":"archiveIsLocked"}""")
                } else if (photosRefused && request.method == "PUT" && request.url.encodedPath.endsWith("/content/body/")) {
                    answer(400, "Bad Request")
                } else {
                    chain.proceed(request)
                }
            }
        }).build()
        // The WRM Retrofit of the app's destination module (named "newApi"): its checking converter reads the answers.
        val retrofit = NetworkSecurityModule("", proxy { _, _ -> null }, false, true).let { it.provideRetrofit(client, it.provideGson(), cloud.url) }
        val entityApi = retrofit.create(EntityApi::class.java)
        val resourceApi = retrofit.create(ResourceApi::class.java)
        lateinit var item: CloudDestinationItem
        val destinations: DestinationRepository = proxy { name, _ ->
            when (name) {
                "getDestinationById" -> item
                "getDestinations" -> listOf(item)
                else -> null
            }
        }
        val store = DestinationResourceStore(db)
        val statistics = StatisticsDataSource(DESTINATION_ID, db)
        val info = DatabaseBackupInfoRepository(DESTINATION_ID, db)
        val passwords = DatabaseZalvaLixStore(DESTINATION_ID, db, context)
        val dashboard = BackupProgressTracker(AccountInfoLoader(DestinationType.CLOUD, DESTINATION_ID, destinations), DESTINATION_ID, destinations, BackupRepositoryImpl(db), info)
        val resolver = StorageArchiveResolver(DESTINATION_ID, DestinationType.CLOUD, graph.session, graph.platformResolver, client, entityApi,
            object : DataCollector {
                override fun reportDesktopServer(uri: URI?) {}
                override fun addServer(serverInfo: DataCollectorEvent) {}
            })
        val archives = CloudArchiveCache(store, passwords, info, resolver, resourceApi, entityApi, DESTINATION_ID, { item }, dashboard)
        item = CloudDestinationItem(
            DESTINATION_ID, DestinationType.CLOUD, cloud.url, mapOf("name" to "Cloud"), ARCHIVE_ID, destinations, TestDevice,
            graph.session, graph.session, archives, WelroLixRepository(ResourceResolver(graph.amsResolver, graph.authorized), client, graph.authorized) { item },
            proxy { _, _ -> null }, proxy { _, _ -> null }, DiscoveredInterceptor(graph.origins, passwords), client,
            ResourceAnalyzer(context, store), HashUpdater(DESTINATION_ID, store, entityApi, dashboard, dashboard, archives) { item },
            ContentBackup(dashboard, entityApi, resourceApi, context.contentResolver, TestDevice, statistics, archives) { item },
            proxy { _, _ -> null }, dashboard, graph.accountInfo, graph.authResolver, store, statistics, graph.origins, info, passwords,
            BackupRepositoryImpl(db), DestinationSettingsState(destinations, AppSettings(context)), graph.statusReporter
        )
        return item
    }

    private val contactsAndPhotos = ResourceKind.toInt(setOf(ResourceKind.Contacts, ResourceKind.Photos))

    /** The bodies the server keeps under the attachments of this kind ("vcard", "content"). */
    private fun bodies(attachment: String) = cloud.received
        .filter { it.method == "PUT" && it.path.endsWith("/$attachment/body/") }
        .mapNotNull { cloud.wrm.body(it.path) }

    /** The resources below the collection at path, followed through their links. */
    private fun below(path: String): List<JsonObject> = cloud.wrm.children(path).flatMap { resource ->
        listOf(resource) + resource["links"].asJsonArray.flatMap { below(it.asJsonObject["href"].asString) }
    }

    /** What the newest backup holds: its resources by name (a message by its text). */
    private fun newestBackup() = below(cloud.wrm.children(cloud.wrm.archivesPath + "$ARCHIVE_ID/backups/").last()["link"].asString)
        .filter { it.has("displayName") || it.has("body") }.associateBy { (it["body"] ?: it["displayName"]).asString }

    private fun JsonObject.body(attachment: String) = cloud.wrm.body(this["link"].asString + "$attachment/body/")

    @Test
    fun aBackupPutsEveryKindOnTheServerThenTheNextSendsOnlyWhatChanged() {
        val ann = phone.contact("Ann", "+1 555 0100")
        phone.contact("Bob", "+1 555 0199")
        phone.calendar().let { phone.event(it, "Dentist"); phone.event(it, "Lunch") }
        phone.sms("+15550100", "Hi there"); phone.sms("+15550100", "See you")
        val photo = ByteArray(2000) { (it % 13).toByte() }
        phone.photo("a.jpg", photo)
        val other = phone.photo("b.jpg")
        val video = ByteArray(4000) { (it % 7).toByte() }
        phone.video("v.mp4", video)
        val everyKind = ResourceKind.toInt(setOf(ResourceKind.Contacts, ResourceKind.Calendars, ResourceKind.Messages, ResourceKind.Photos, ResourceKind.Videos))
        val destination = destination(CloudStandIn.Account("user@example.org", "secret"))

        destination.health.onPinDigits(everyKind, null)

        assertEquals(1, cloud.wrm.children(cloud.wrm.archivesPath).size)
        val first = newestBackup()
        assertTrue(first.keys.toString(), first.keys.containsAll(listOf("Ann", "Bob", "Dentist", "Lunch", "Hi there", "See you", "a.jpg", "b.jpg", "v.mp4")))
        assertTrue(String(first.getValue("Ann").body("vcard")!!).contains("555 0100"))
        assertArrayEquals(photo, first.getValue("a.jpg").body("content"))
        assertArrayEquals(video, first.getValue("v.mp4").body("content"))

        // Ann gets a new number, b.jpg is deleted and a message arrives: the next backup sends that alone.
        phone.changeNumber(ann, "+1 555 0177")
        phone.delete(other)
        phone.sms("+15550100", "Third")
        val before = cloud.received.size
        destination.health.onPinDigits(everyKind, null)

        val sent = cloud.received.drop(before)
        assertEquals(listOf("vcard"), sent.filter { it.method == "PUT" && it.path.endsWith("/body/") }.map { it.path.split('/').let { p -> p[p.size - 3] } })
        assertEquals(listOf("Third"), sent.filter { it.path.endsWith("/messages/") && it.json is JsonArray && it.query.isEmpty() }.flatMap { it.json!!.asJsonArray.map { m -> m.asJsonObject["body"].asString } })
        val second = newestBackup()
        assertEquals(first.keys - "b.jpg" + "Third", second.keys)
        assertTrue(String(second.getValue("Ann").body("vcard")!!).contains("555 0177"))
        assertArrayEquals(photo, second.getValue("a.jpg").body("content"))
    }

    @Test
    fun aPhoneThatLostItsRecordOfTheLastBackupTakesItFromTheServerAndSendsNothingUnchanged() {
        phone.contact("Ann", "+1 555 0100")
        phone.photo("a.jpg")
        phone.sms("+15550100", "Hi there")
        val kinds = ResourceKind.toInt(setOf(ResourceKind.Contacts, ResourceKind.Photos, ResourceKind.Messages))
        val destination = destination(CloudStandIn.Account("user@example.org", "secret"))
        destination.health.onPinDigits(kinds, null)

        destination.analyzerStorage.clearDestination(DESTINATION_ID)
        val before = cloud.received.size
        destination.health.onPinDigits(kinds, null)

        // The phone's record is rebuilt from the newest backup on the server (HashUpdater): no contact,
        // photo or message goes out again.
        val resent = Regex("/contacts/|/assets/|/threads/.+/messages/|/body/$")
        assertEquals(emptyList<String>(), cloud.received.drop(before).filter { it.method != "GET" && resent.containsMatchIn(it.path) }.map { it.path })
        assertEquals(2, cloud.wrm.children(cloud.wrm.archivesPath + "$ARCHIVE_ID/backups/").count { it["committed"]?.asBoolean == true })
    }

    @Test
    fun theSchedulerRunsTheBackupAndTheDashboardShowsItsProgressAndItsFailure() {
        phone.contact("Ann"); phone.contact("Bob")
        phone.photo("a.jpg", ByteArray(2000))
        val account = CloudStandIn.Account("user@example.org", "secret")
        val item = destination(account)
        val destinations: DestinationRepository = proxy { name, _ -> if (name == "getDestinationById") item else null }
        item.destinationInfo.observe { it.desiredResources = contactsAndPhotos }
        shadowOf(context).grantPermissions(*listOf(ResourceKind.Contacts, ResourceKind.Photos).flatMap { PermissionHelper.getRequiredPermissions(it) }.toTypedArray())
        val scheduler = OperationScheduler(context, destinations, DestinationSettingsState(destinations, AppSettings(context)))

        assertTrue(scheduler.unlockDestinationItem(item.id, null).blockingAwait(60, TimeUnit.SECONDS))
        val done = item.encryptionKey.currentProcess
        assertEquals(ProcessType.BACKUP to ProcessState.FINISH, done.processType to done.processState)
        val progress = item.encryptionKey.processes.last { it.processType == ProcessType.BACKUP && it.processState == ProcessState.PROGRESS }.lastProgress!!
        assertEquals(2L, progress.getStatistic(ResourceKind.Contacts)!!.itemsDone)
        assertEquals(1L to 2000L, progress.getStatistic(ResourceKind.Photos)!!.let { it.itemsDone to it.sizeDone })

        // The device loses its backup permission: the card shows the backup's failure and its cause.
        account.grantsBackupPermission = false
        cloud.devices.clear()
        phone.contact("Cid")
        assertTrue(scheduler.unlockDestinationItem(item.id, null).blockingGet(60, TimeUnit.SECONDS) != null)
        val failed = item.encryptionKey.currentProcess
        assertEquals(ProcessType.BACKUP to ProcessState.ERROR, failed.processType to failed.processState)
        assertTrue(failed.lastProgress!!.error.toString(), failed.lastProgress!!.error?.cause is OutOfDevicesException)
    }

    @Test
    fun theStorageQuotaDecidesWhetherTheBackupRuns() {
        phone.contact("Ann")
        phone.photo("big.jpg", ByteArray(5000))
        val error = runCatching {
            destination(CloudStandIn.Account("full@example.org", "secret", storageQuota = 3000)).health.onPinDigits(contactsAndPhotos, null)
        }.exceptionOrNull()
        assertTrue(error.toString(), error is WrmBackupException && error.cause is OutOfStorageException)
        assertTrue(bodies("content").isEmpty())
    }

    @Test
    fun aBackupWithRoomInTheQuotaRuns() {
        phone.contact("Ann")
        phone.photo("big.jpg", ByteArray(5000))
        destination(CloudStandIn.Account("roomy@example.org", "secret", storageQuota = 1_000_000)).health.onPinDigits(contactsAndPhotos, null)
        assertEquals(1, bodies("content").size)
    }

    @Test
    fun withoutADevicePermissionNothingIsBackedUp() {
        phone.contact("Ann")
        phone.photo("a.jpg")
        val error = runCatching {
            destination(CloudStandIn.Account("nodevices@example.org", "secret", grantsBackupPermission = false)).health.onPinDigits(contactsAndPhotos, null)
        }.exceptionOrNull()
        assertTrue(error.toString(), error is WrmBackupException && error.cause is OutOfDevicesException)
        assertTrue(cloud.wrm.children(cloud.wrm.archivesPath).isEmpty())
    }

    @Test
    fun anExpiredArchiveSessionIsRetriedTwiceThenReported() {
        phone.contact("Ann")
        phone.photo("a.jpg")
        val destination = destination(CloudStandIn.Account("expired@example.org", "secret"))
        expiredSessions = Int.MAX_VALUE
        val error = runCatching { destination.health.onPinDigits(contactsAndPhotos, null) }.exceptionOrNull()
        assertTrue(error.toString(), error is WrmBackupException && error.cause is ArchiveSessionExpiredException)
        assertEquals(3, archiveLookups)

        // A session that expires once: the second attempt backs up.
        archiveLookups = 0
        expiredSessions = 1
        destination.health.onPinDigits(contactsAndPhotos, null)
        assertTrue(bodies("vcard").any { String(it).contains("Ann") })
    }

    @Test
    fun aLockedArchiveStopsTheBackupRecoverablyOnlyOnceItHasABackup() {
        phone.contact("Ann")
        val destination = destination(CloudStandIn.Account("user@example.org", "secret"))
        archiveLocked = true
        val first = runCatching { destination.health.onPinDigits(contactsAndPhotos, null) }.exceptionOrNull()
        assertTrue(first.toString(), first is ArchiveIsLockedException && !first.isRecoverable)

        archiveLocked = false
        destination.health.onPinDigits(contactsAndPhotos, null)
        archiveLocked = true
        val later = runCatching { destination.health.onPinDigits(contactsAndPhotos, null) }.exceptionOrNull()
        assertTrue(later.toString(), later is ArchiveIsLockedException && later.isRecoverable)
    }

    @Test
    fun aBackupTheServerRefusesPartOfFailsAndKeepsWhatWasSent() {
        phone.contact("Ann")
        phone.photo("a.jpg")
        val destination = destination(CloudStandIn.Account("refused@example.org", "secret"))
        photosRefused = true

        val error = runCatching { destination.health.onPinDigits(contactsAndPhotos, null) }.exceptionOrNull()

        assertTrue(error.toString(), error is HttpResponseException && error.code == 400)
        assertTrue(bodies("vcard").any { String(it).contains("Ann") })
        assertEquals(1, cloud.wrm.children(cloud.wrm.archivesPath + "$ARCHIVE_ID/backups/").count { it["committed"]?.asBoolean == true })
    }

    @Test
    fun encryptKeepsThePasswordTheArchiveIsToBeCreatedWith() {
        val destination = destination(CloudStandIn.Account("user@example.org", "secret"))
        // As EncryptBackupPresenter (job U11) calls it on the destination.
        destination.backupStatistics.encrypt(destination.path, "archive-pw", true)
        assertEquals("archive-pw" to true, destination.statistics.takeOneTimePassword(ARCHIVE_ID))
    }
}
