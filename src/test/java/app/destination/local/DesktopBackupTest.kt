package app.destination.local

import app.archive2.DestinationDiscovery
import app.auth.PasswordAuthSession
import app.di.DiscoveryConfigFactory
import app.di.DestinationWithStats
import app.model.ResourceKind
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.ralrorel.mobile.App
import com.ralrorel.mobile.util.QrCodeHelper
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.PhoneContent
import standin.desktop.DesktopStandIn

/**
 * A backup into a computer (job B1 on a LOCAL destination): the computer is paired from its QR
 * code as DiscoverPresenter pairs it (found by probing its address, its log-in saved), and the
 * destination's health role backs up contacts and a photo; the data lands in the computer's WRM
 * storage.
 */
@RunWith(RobolectricTestRunner::class)
class DesktopBackupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val desktop = DesktopStandIn().start()

    @After
    fun tearDown() = desktop.stop()

    /** Room refuses the main thread, as on a phone: the pairing and the backup run on a worker, as the app runs them. */
    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    private fun pairedComputer(): DestinationWithStats = offMain {
        val infra = App.getInfrastructureComponent()
        val qr = QrCodeHelper().parseResult(BarcodeResult(Result(desktop.qrPayload(), null, null, BarcodeFormat.QR_CODE), null))
        val found = infra.discoverySource.discover(app, DiscoveryConfigFactory.fromQrCode(qr), 10_000)
        val computer = DestinationDiscovery(infra.context, infra.fileSystem, infra.appSettings).discoverLocal(null, qr, found).blockingGet()
        (computer.credentials as PasswordAuthSession).savePassword(qr.username, qr.password.toCharArray())
        // The first look for the phone's archive on it (the Backups card's) logs in with the saved log-in.
        computer.certificates.fetchArchive(computer.path, true)
        computer as DestinationWithStats
    }

    @Test
    fun contactsAndAPhotoAreBackedUpToTheComputer() {
        val phone = PhoneContent(app)
        phone.contact("Ann", "+1 555 0101")
        val photo = ByteArray(4000) { (it % 251).toByte() }
        phone.photo("a.jpg", photo)

        val computer = pairedComputer()
        offMain { computer.health.onPinDigits(ResourceKind.toInt(setOf(ResourceKind.Contacts, ResourceKind.Photos)), null) }

        fun bodies(attachment: String) = desktop.received
            .filter { it.method == "PUT" && it.path.endsWith("/$attachment/body/") }
            .mapNotNull { desktop.wrm.body(it.path) }
        assertTrue(bodies("vcard").single().toString(Charsets.UTF_8).contains("Ann"))
        assertArrayEquals(photo, bodies("content").single())
        // One archive, named after the phone, whose backup was committed.
        val archive = desktop.wrm.children(desktop.wrm.archivesPath).single()
        assertEquals(computer.path, archive["name"].asString)
        assertEquals(true, desktop.wrm.children(archive["link"].asString + "backups/").single()["committed"]?.asBoolean)
    }
}
