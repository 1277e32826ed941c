package app.destination.local

import app.model.ResourceKind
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
import standin.offMain
import standin.pairComputer

/**
 * A backup into a computer (job B1 on a LOCAL destination): the computer paired from its QR code,
 * the destination's health role backs up contacts and a photo; the data lands in the computer's
 * WRM storage.
 */
@RunWith(RobolectricTestRunner::class)
class DesktopBackupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val desktop = DesktopStandIn().start()

    @After
    fun tearDown() = desktop.stop()

    @Test
    fun contactsAndAPhotoAreBackedUpToTheComputer() {
        val phone = PhoneContent(app)
        phone.contact("Ann", "+1 555 0101")
        val photo = ByteArray(4000) { (it % 251).toByte() }
        phone.photo("a.jpg", photo)

        val computer = pairComputer(desktop)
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
