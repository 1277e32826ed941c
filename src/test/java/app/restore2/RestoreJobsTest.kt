package app.restore2

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.os.Environment
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.Telephony
import app.archive2.DestinationSettingsState
import app.archive2.RestoreScheduler
import app.backup.dashboard.BackupDashboard
import app.backup.model2.Observer
import app.backup.model2.ObserverRegistry
import app.di.DestinationWithStats
import app.backup.model2.PermissionHelper
import app.backup.model3.RetrievalStrategy
import app.model.ResourceKind
import app.remote.BackupResource
import app.remote.MobileArchiveItem
import app.restore.RestoreParams
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.CancelException
import desktop.DesktopFragment
import desktop.archive.ObjectId
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import restore.AnalysisItem
import restore.BackupItem
import restore.RestoreReport
import standin.CloudStandIn
import standin.PhoneContent
import standin.close
import standin.desktop.DesktopStandIn
import standin.logInToCloud
import standin.offMain
import standin.pairComputer
import standin.startMainActivity
import standin.waitFor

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

    /** The phone's calendars go, with their events (as their account's sync adapter removes them). */
    private fun deleteTheCalendars() {
        val asSyncAdapter = CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "ann@example.com").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build()
        app.contentResolver.delete(asSyncAdapter, null, null)
    }

    @Test
    fun aCalendarOfMoreEventsThanOneBatchComesBackWhole() {
        phone.calendar().let { calendar -> repeat(501) { phone.event(calendar, "Event $it") } }
        val (destination, backup) = backUp(ResourceKind.Calendars)
        deleteTheCalendars()

        restoreKinds(destination, backup, ResourceKind.Calendars)

        assertEquals(501, column(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE).size)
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
        deleteTheCalendars()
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

    /** A paired computer (the desktop stand-in) whose backup holds [files], and their ids as its browse screen selects them. */
    private fun computerWith(desktop: DesktopStandIn, vararg files: Pair<String, ByteArray>): Pair<DestinationWithStats, Set<BackupItem>> {
        desktop.addArchive(DesktopStandIn.Archive("a1", "Office PC", "m1")).backups += DesktopStandIn.Backup("b1", "Monday", "2024-05-06T10:00:00Z")
            .apply { this.files[""] = files.map { (name, bytes) -> DesktopStandIn.FileEntry(name, name, "file", bytes) }.toMutableList() }
        return pairComputer(desktop) to files.map { BackupItem(ObjectId("a1", "b1", "", it.first), ResourceKind.Photos) }.toSet()
    }

    private fun restoreIds(computer: DestinationWithStats, items: Set<BackupItem>): RestoreReport {
        val infra = App.getInfrastructureComponent()
        return RestoreScheduler(infra.fileSystem, infra.taskRunner).restoreByIds(computer.id, items, RestoreParams(false)).blockingGet()
    }

    /** [restoreIds], with [onChange] run at each change the restore reports to the computer's dashboard. */
    private fun restoreIds(computer: DestinationWithStats, items: Set<BackupItem>, onChange: () -> Unit): RestoreReport {
        val watcher = object : Observer {
            override fun update(registry: ObserverRegistry, data: Any?) = onChange()
            override fun getObserverTag() = "the test's watcher"
            override fun dispose() {}
        }
        computer.encryptionKey.addObserver(watcher)
        try {
            return restoreIds(computer, items)
        } finally {
            computer.encryptionKey.removeObserver(watcher)
        }
    }

    /** F7: a computer's files are downloaded with their content into the folder the user chose for restores (F8). */
    @Test
    fun aComputersFilesAreDownloadedIntoTheChosenFolder() {
        val desktop = DesktopStandIn().start()
        try {
            val photo = ByteArray(3000) { (it % 11).toByte() }
            val (computer, items) = computerWith(desktop, "a.jpg" to photo, "notes.txt" to "hi".toByteArray())
            val infra = App.getInfrastructureComponent()
            DestinationSettingsState(infra.fileSystem, infra.backupStorage).archiveName = "content://com.android.externalstorage.documents/tree/primary%3AFrom%20the%20office"

            val report = restoreIds(computer, items)

            val folder = Environment.getExternalStorageDirectory().resolve("From the office")
            assertArrayEquals(photo, folder.resolve("a.jpg").readBytes())
            assertEquals("hi", folder.resolve("notes.txt").readText())
            assertEquals(2, report.restoredCount)
            // The progress counts files done of files to do: 2 of 2.
            val progress = computer.encryptionKey.processes.last { it.processType == BackupDashboard.ProcessType.RESTORE && it.processState == BackupDashboard.ProcessState.PROGRESS }.lastProgress!!
            assertEquals(2L to 2L, progress.startTime to progress.endTime)
        } finally {
            desktop.stop()
        }
    }

    /** A computer's file that is gone from its backup when its turn comes is counted as failed; the others still come. */
    @Test
    fun aComputersFileGoneWhenItsTurnComesIsCountedAsFailed() {
        val desktop = DesktopStandIn().start()
        val photo = ByteArray(3000) { (it % 11).toByte() }
        val (computer, items) = computerWith(desktop, "a.jpg" to photo, "b.jpg" to photo)
        val files = desktop.archives.getValue("a1").backups.single().files.getValue("")
        try {
            // The computer drops b.jpg from the backup once a.jpg is downloading.
            val report = restoreIds(computer, items) {
                if (desktop.received.any { it.path.endsWith("/content") }) files.removeIf { it.id == "b.jpg" }
            }

            assertArrayEquals(photo, restoredFile("a.jpg").readBytes())
            assertEquals(RestoreReport(1, 0, 1), report)
        } finally {
            desktop.stop()
        }
    }

    /** A restore cancelled while a computer's file downloads (no folder chosen: into Downloads) stops there, cancelled. */
    @Test
    fun aRestoreCancelledDuringTheDownloadWritesNoFurtherFiles() {
        val desktop = DesktopStandIn().start()
        val content = ByteArray(50_000) { (it % 5).toByte() }
        val (computer, items) = computerWith(desktop, "a.jpg" to content, "b.jpg" to content, "c.jpg" to content)
        val infra = App.getInfrastructureComponent()
        var cancelled = false
        try {
            // The user cancels (as the browse screen's cancel does) once the second file's bytes arrive.
            val error = runCatching {
                restoreIds(computer, items) {
                    if (!cancelled && desktop.received.count { it.path.endsWith("/content") } == 2) {
                        cancelled = true
                        RestoreScheduler(infra.fileSystem, infra.taskRunner).cancelRestores()
                    }
                }
            }.exceptionOrNull()

            assertTrue(error.toString(), generateSequence(error) { it.cause }.any { it is CancelException })
            assertArrayEquals(content, restoredFile("a.jpg").readBytes())
            assertEquals(2, desktop.received.count { it.path.endsWith("/content") })
            assertFalse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).walk().any { it.name == "c.jpg" })
            assertEquals(BackupDashboard.ProcessState.ERROR, computer.encryptionKey.processes.last { it.processType == BackupDashboard.ProcessType.RESTORE }.processState)
        } finally {
            desktop.stop()
        }
    }

    private fun shown(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { shown(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * F8 from the screens: restoring a computer's photo from its browse screen asks where to; the user picks a folder
     * in the system's folder picker (a document tree of the external storage), which is stored for the next time,
     * and the photo goes there.
     */
    @Test
    fun theFolderPickedForAComputersPhotoIsStoredAndUsed() {
        val desktop = DesktopStandIn().start()
        val photo = ByteArray(2000) { (it % 9).toByte() }
        val (computer, _) = computerWith(desktop, "a.jpg" to photo)
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("showOnboarding", false).commit()
        shadowOf(app).grantPermissions(*PermissionHelper.getKindPermissions(ResourceKind.Photos).toTypedArray())
        val plan = offMain { computer.securityPolicy.listPlans(RetrievalStrategy.REFRESH).flatten().single() }
        val point = offMain { plan.getRecoveryPoint(RetrievalStrategy.REFRESH) }!!
        val activity = startMainActivity()
        try {
            activity.pushFragment(DesktopFragment.newInstance(point.name, point.itemId, computer.id, plan.id, 0), null)
            lateinit var row: View
            waitFor("the computer's photo listed") { shown(activity.window.decorView, "a.jpg")?.also { row = it } != null }
            generateSequence(row) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
            // The restore, as the restore-mode dialog's OK hands it on; it asks where to put the computer's files.
            activity.onRestoreClickWithMode2(RestoreParams(false))
            lateinit var question: androidx.appcompat.app.AlertDialog
            waitFor("the question where to") {
                (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.takeIf { it.isShowing }?.also { question = it } != null
            }
            question.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
            val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures%2FOffice")
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))

            // The activity hands the picker's answer on 200 ms later.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            val restored = Environment.getExternalStorageDirectory().resolve("Pictures/Office/a.jpg")
            waitFor("the photo restored") { restored.isFile && restored.length() == photo.size.toLong() }
            assertArrayEquals(photo, restored.readBytes())
            val infra = App.getInfrastructureComponent()
            assertEquals(tree.toString(), DestinationSettingsState(infra.fileSystem, infra.backupStorage).archiveName)
            assertEquals(listOf(tree), app.contentResolver.persistedUriPermissions.map { it.uri })
        } finally {
            activity.close()
            shadowOf(Looper.getMainLooper()).idle()
            desktop.stop()
        }
    }

    /**
     * F8's SD-card access: a folder picked that is no memory card's root is refused (the app asks again), and it
     * clears neither the folder chosen for restores nor the SMS app to give the default back to after a restore.
     */
    @Test
    fun aWrongSdCardPickIsRefusedAndKeepsTheOtherSettings() {
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("showOnboarding", false).commit()
        val infra = App.getInfrastructureComponent()
        val settings = DestinationSettingsState(infra.fileSystem, infra.backupStorage)
        val folder = "content://com.android.externalstorage.documents/tree/primary%3ADownload"
        settings.archiveName = folder
        settings.deviceName = "com.example.sms"
        val activity = startMainActivity()
        try {
            // The SD-card picker's answer (request 43, as RestoreFragmentBase.openSdCardPicker asks it).
            activity.onActivityResult(43, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM")))
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))

            val wrongPick = app.getString(com.ralrorel.cyberb2c.R.string.sd_card_access_wrong_title)
            waitFor("the wrong SD card answer") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { shown(it.window!!.decorView, wrongPick) } != null }
            assertEquals(folder, settings.archiveName)
            assertEquals("com.example.sms", settings.deviceName)
            assertEquals(null, settings.password)
        } finally {
            activity.close()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Issue 9's desktop half: the phone's contacts and a photo backed up by the engine into a paired computer come back. */
    @Test
    fun contactsAndAPhotoBackedUpToAComputerComeBackToThePhone() {
        val desktop = DesktopStandIn().start()
        try {
            phone.contact("Ann", "+1 555 0101")
            val photo = ByteArray(2000) { (it % 17).toByte() }
            val media = phone.photo("d.jpg", photo)
            val computer = pairComputer(desktop)
            offMain { computer.health.onPinDigits(ResourceKind.toInt(setOf(ResourceKind.Contacts, ResourceKind.Photos)), null) }
            val backup = offMain { (computer.certificates.listComputers(true).single() as MobileArchiveItem).listBackups(true).last() }
            app.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null)
            phone.delete(media)

            val report = restoreKinds(computer, backup, ResourceKind.Contacts, ResourceKind.Photos)

            assertEquals(listOf("Ann"), contactNames())
            assertArrayEquals(photo, restoredFile("d.jpg").readBytes())
            assertEquals(RestoreReport(2, 0, 0), report)
        } finally {
            desktop.stop()
        }
    }
}
