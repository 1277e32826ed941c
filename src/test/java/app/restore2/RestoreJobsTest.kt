package app.restore2

import android.net.Uri
import android.os.Environment
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.Telephony
import app.archive2.RestoreScheduler
import app.di.DestinationWithStats
import app.model.ResourceKind
import app.remote.BackupResource
import app.remote.MobileArchiveItem
import app.restore.RestoreParams
import com.ralrorel.mobile.App
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import restore.AnalysisItem
import restore.BackupItem
import restore.RestoreReport
import standin.CloudStandIn
import standin.PhoneContent
import standin.logInToCloud
import standin.offMain

/**
 * Restores (jobs F6, F7) as the app starts them: the phone's data backed up by the engine into the
 * cloud stand-in, then the restore asked of the app's RestoreScheduler (as RestoreSelectionPresenter
 * asks it), run by the app's task runner through the destination's RestoreManager/RestoreOperation
 * into the device stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class RestoreJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cloud = CloudStandIn().apply { start(); addAccount(CloudStandIn.Account("ann@example.org", "secret")) }
    private val phone = PhoneContent(app)

    @After
    fun tearDown() = cloud.stop()

    private fun backUp(vararg kinds: ResourceKind): Pair<DestinationWithStats, BackupResource> {
        val destination = logInToCloud(cloud, "ann@example.org", "secret")
        offMain { destination.health.onPinDigits(ResourceKind.toInt(kinds.toSet()), null) }
        val backup = offMain { (destination.certificates.listComputers(true).single() as MobileArchiveItem).listBackups(true).last() }
        return destination to backup
    }

    private fun restoreKinds(destination: DestinationWithStats, backup: BackupResource, vararg kinds: ResourceKind, params: RestoreParams = RestoreParams(false)): RestoreReport {
        val infra = App.getInfrastructureComponent()
        return RestoreScheduler(infra.fileSystem, infra.taskRunner)
            .restoreByTypes(destination.id, kinds.map { AnalysisItem(backup.itemId, it) }.toSet(), params).blockingGet()
    }

    private fun column(uri: Uri, column: String) = app.contentResolver.query(uri, arrayOf(column), null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    private fun contactNames() = column(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME)

    /** A file the restore wrote into the phone's Download folder. */
    private fun restoredFile(name: String) = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).walk().single { it.name == name }

    @Test
    fun backedUpContactsComeBackToThePhone() {
        phone.contact("Ann", "+1 555 0101")
        phone.contact("Bob", "+1 555 0102")
        val (destination, backup) = backUp(ResourceKind.Contacts)
        app.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null)
        assertEquals(emptyList<String>(), contactNames())

        val report = restoreKinds(destination, backup, ResourceKind.Contacts)

        assertEquals(listOf("Ann", "Bob"), contactNames().sorted())
        assertEquals(2, report.restoredCount)
    }

    @Test
    fun aSelectedContactAloneComesBack() {
        phone.contact("Ann", "+1 555 0101")
        phone.contact("Bob", "+1 555 0102")
        val (destination, backup) = backUp(ResourceKind.Contacts)
        app.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null)
        val selected = offMain { backup.getContacts(false).flatten().first() }

        val infra = App.getInfrastructureComponent()
        val report = RestoreScheduler(infra.fileSystem, infra.taskRunner)
            .restoreByIds(destination.id, setOf(BackupItem(selected.itemId, ResourceKind.Contacts)), RestoreParams(false)).blockingGet()

        assertEquals(1, contactNames().size)
        assertEquals(RestoreReport(1, 0, 0), report)
    }

    @Test
    fun contactsAndMessagesAlreadyOnThePhoneAreSkipped() {
        phone.contact("Ann", "+1 555 0101")
        phone.sms("+15550100", "Hi there")
        val (destination, backup) = backUp(ResourceKind.Contacts, ResourceKind.Messages)

        val report = restoreKinds(destination, backup, ResourceKind.Contacts, ResourceKind.Messages)

        assertEquals(listOf("Ann"), contactNames())
        assertEquals(listOf("Hi there"), column(Telephony.Sms.CONTENT_URI, Telephony.Sms.BODY))
        assertEquals(RestoreReport(0, 2, 0), report)
    }

    @Test
    fun eventsMessagesAPhotoAndAVideoComeBackToThePhone() {
        phone.calendar().let { phone.event(it, "Dentist"); phone.event(it, "Lunch") }
        phone.sms("+15550100", "Hi there"); phone.sms("+15550100", "See you", 1_700_000_060_000)
        val photo = ByteArray(2000) { (it % 13).toByte() }
        val video = ByteArray(4000) { (it % 7).toByte() }
        val media = listOf(phone.photo("a.jpg", photo), phone.video("v.mp4", video))
        val kinds = arrayOf(ResourceKind.Calendars, ResourceKind.Messages, ResourceKind.Photos, ResourceKind.Videos)
        val (destination, backup) = backUp(*kinds)
        val asSyncAdapter = CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "ann@example.com").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build()
        app.contentResolver.delete(asSyncAdapter, null, null)
        app.contentResolver.delete(Telephony.Sms.CONTENT_URI, null, null)
        media.forEach { phone.delete(it) }
        assertEquals(emptyList<String>(), column(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE) + column(Telephony.Sms.CONTENT_URI, Telephony.Sms.BODY))

        val report = restoreKinds(destination, backup, *kinds)

        assertEquals(listOf("Dentist", "Lunch"), column(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE).sorted())
        assertEquals(listOf("Hi there", "See you"), column(Telephony.Sms.CONTENT_URI, Telephony.Sms.BODY).sorted())
        assertArrayEquals(photo, restoredFile("a.jpg").readBytes())
        assertArrayEquals(video, restoredFile("v.mp4").readBytes())
        assertEquals(RestoreReport(7, 0, 0), report)
        assertEquals(setOf(restoredFile("a.jpg").path, restoredFile("v.mp4").path), report.restoredFilePaths.toSet())
    }
}
