package app.archive2

import android.app.Application
import app.archive.DatabaseOriginStore
import app.archive.DatabaseZalvaLixStore
import app.backup.DiscoveryConfigData
import app.backup.model.DestinationIpEntity
import app.backup.model2.AppConfig
import app.backup.model2.DateFormatter
import app.di.Destination
import app.di.DestinationRepository
import app.di.DestinationType
import app.di.DestinationWithStats
import app.discovery.DiscoveryResult
import app.model.DeviceClass
import app.network.DiscoveredInterceptor
import backup.toDestination
import backup.toDiscoveryEntity
import com.ralrorel.mobile.domain.storage.openDatabase
import com.ralrorel.mobile.util.QrCodeHelper
import device.DeviceInfo
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.desktop.DesktopStandIn

/**
 * Setting up a destination (jobs U2 and U4): the first discovery creates it, later ones find it
 * again, a cloud one by its server and log-in, a computer by its certificate's fingerprint.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DestinationDiscoveryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = openDatabase(context)
    private val repository = Destinations()
    private val discovery = DestinationDiscovery(context, repository, Phone).also { DateFormatter.initFormats() }

    @After
    fun tearDown() = db.close()

    @Test
    fun aCloudDestinationIsCreatedThenReusedUnusedThenLoggedIn() {
        val (status, created) = discovery.discoverCloud(null, true, "https://cloud.example").blockingGet()
        assertEquals(DestinationDiscovery.DiscoveryStatus.CREATED, status)
        assertEquals(DestinationType.CLOUD, created.type)
        assertEquals("Cloud", created.name)
        assertEquals(Phone.id, created.path)
        assertEquals(AppConfig.isEnabled, created.taskScheduler.isEnabled())

        // Nobody has logged in yet: the same destination comes back as unused.
        val (unusedStatus, unused) = discovery.discoverCloud(null, true, "https://cloud.example").blockingGet()
        assertEquals(DestinationDiscovery.DiscoveryStatus.UNUSED, unusedStatus)
        assertSame(created, unused)

        created.taskScheduler.setFrom("user@example.org")
        val (existsStatus, existing) = discovery.discoverCloud(null, true, "https://cloud.example").blockingGet()
        assertEquals(DestinationDiscovery.DiscoveryStatus.EXISTS, existsStatus)
        assertSame(created, existing)
        // Another server gets a destination of its own.
        val (otherStatus, _) = discovery.discoverCloud(null, true, "https://other.example").blockingGet()
        assertEquals(DestinationDiscovery.DiscoveryStatus.CREATED, otherStatus)
        assertEquals(2, repository.list.size)
    }

    @Test
    fun aComputerIsCreatedFromItsQrCodeThenFoundByItsFingerprint() {
        val desktop = DesktopStandIn()
        val qr = QrCodeHelper().parseQrCode(desktop.qrJson().apply { addProperty("fingerprint", desktop.fingerprint) }.toString())
        val found = DiscoveryResult("127.0.0.1", desktop.port)

        val created = discovery.discoverLocal(null, qr, found).blockingGet()
        assertEquals(DestinationType.LOCAL, created.type)
        assertEquals("LOCAL-127.0.0.1", created.name)
        assertEquals(desktop.url, created.origin)
        val stored = created.taskScheduler.getDeviceInfo()!!
        assertEquals(desktop.fingerprint, stored.fingerprint)
        assertEquals(desktop.serviceName, stored.bonjourServiceName)
        assertEquals(listOf("127.0.0.1"), stored.ips)

        // The computer moved: same certificate, new address. The destination is found and follows it.
        qr.url = "https://127.0.0.2:${desktop.port}/"
        val again = discovery.discoverLocal(null, qr, found).blockingGet()
        assertSame(created, again)
        assertEquals(qr.url, created.taskScheduler.getOrigin())
        assertEquals(1, repository.list.size)
    }

    /** The app's destinations over the database's stores, as DestinationItemRepository keeps them. */
    private inner class Destinations : DestinationRepository {
        val list = mutableListOf<Destination>()

        override fun getScheduler() = Schedulers.trampoline()
        override fun getDestinations() = list.toList()
        override fun getDestinationsByType(type: DestinationType) = list.filter { it.type == type }
        override fun getDestinationById(id: String) = list.first { it.id == id }
        override fun saveDestination(destination: Destination) {}
        override fun removeDestination(id: String) { list.removeAll { it.id == id } }
        override fun notifyChanged() {}
        override fun observeDestinations() = io.reactivex.Observable.just(list.toList())
        override fun getLastChangeTime() = 0L
        override fun setLocked(locker: String, locked: Boolean) {}
        override fun isLockedDestinationsChanges() = false

        override fun createDestination(
            id: String, archiveId: String, type: DestinationType, origin: String,
            metaData: MutableMap<String, String>?, discoveryConfig: DiscoveryConfigData?, checkCertificates: Boolean
        ): Destination {
            val origins = DatabaseOriginStore(id, db)
            val discovered = DiscoveredInterceptor(origins, DatabaseZalvaLixStore(id, db, context))
            val getters = mapOf(
                "getId" to id, "getPath" to archiveId, "getType" to type, "getOrigin" to origin,
                "getMetadata" to metaData, "getName" to metaData?.get("name"),
                "getTaskScheduler" to origins, "getBackupStatistics" to discovered
            )
            lateinit var destination: Destination
            destination = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DestinationWithStats::class.java)) { _, method, args ->
                when (method.name) {
                    "equals" -> destination === args[0]
                    "hashCode" -> id.hashCode()
                    "toString" -> "$type $id $origin"
                    else -> getters.getValue(method.name)
                }
            } as Destination
            db.resourceDao.save(toDestination(destination))
            db.cacheDao.save(toDiscoveryEntity(destination, discoveryConfig, checkCertificates))
            discoveryConfig?.ips?.let { ips -> db.settingsDao.saveJobs(ips.map { DestinationIpEntity(id, it) }) }
            list += destination
            return destination
        }
    }

    private object Phone : DeviceInfo {
        override val id = "00000000-0000-4000-8000-0000000000a1"
        override val name = "Test phone"
        override val model = "Pixel"
        override val release = "15"
        override val hardware = "ranchu"
        override val versionName = "6.3.1"
        override val osOrdinal = 35
        override val deviceType = DeviceClass.PHONE
    }
}
