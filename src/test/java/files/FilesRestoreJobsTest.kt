package files

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Handler
import androidx.recyclerview.widget.RecyclerView
import app.backup.model2.Observer
import app.backup.model2.ObserverRegistry
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import standin.desktop.DesktopStandIn
import android.provider.ContactsContract
import android.provider.Settings
import android.provider.Telephony
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import app.backup.model2.PermissionHelper
import app.di.DestinationWithStats
import app.media.MediaListFragment
import app.model.ResourceKind
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.TheMainActivity
import dialogs.RestoreModeDialogFragment
import app.util.share
import app.ui.SnackbarManager
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowTelephony
import standin.CloudStandIn
import standin.Received
import standin.Reply
import standin.PhoneContent
import standin.close
import standin.findShownText
import standin.logInToCloud
import standin.offMain
import standin.startMainActivity
import standin.waitFor
import standin.waitOnScreen

/**
 * Restores from the Files tab (F6, F7, F9, F10, F11 of jobs.md) as a user runs them: items or categories of a
 * backup in the cloud stand-in are selected on a browse screen, the restore bar asks the mode, and the restore
 * lands in the device stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class FilesRestoreJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /** While [held], the stand-in holds the archive's answers until [release] opens, as a slow network would. */
    private val release = CountDownLatch(1)
    private val arrived = CountDownLatch(1)
    @Volatile private var held = false
    private val cloud = object : CloudStandIn() {
        override fun handle(request: Received): Reply {
            if (held && request.path.startsWith(wrm.archivesPath)) {
                arrived.countDown()
                release.await(20, TimeUnit.SECONDS)
            }
            return super.handle(request)
        }
    }.apply { start(); addAccount(CloudStandIn.Account("ann@example.org", "secret")) }
    private val phone = PhoneContent(context)
    private val started = mutableListOf<TheMainActivity>()
    /** The computer that backs up to the account, once a test has one. */
    private var desktop: DesktopStandIn? = null

    /**
     * FileProvider keeps each authority's folders for the process's life; a phone's don't change, but every test here
     * has its own sandbox folders, so the test forgets them.
     */
    private fun forgetFileProviderFolders() =
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /** A phone's notices go with their screen; the screens of earlier tests were never closed, so their notices still queue. */
    private fun forgetQueuedNotices() =
        (SnackbarManager::class.java.getDeclaredField("queue").apply { isAccessible = true }.get(SnackbarManager) as MutableList<*>).clear()

    init {
        forgetFileProviderFolders()
        forgetQueuedNotices()
    }

    @After
    fun tearDown() {
        forgetFileProviderFolders()
        release.countDown()
        started.forEach { it.close() }
        shadowOf(Looper.getMainLooper()).idle()
        cloud.stop()
        desktop?.stop()
    }

    /** The phone's data of [kinds] backed up into the cloud by the app's own destination, as "back up now" runs it. */
    private fun backUp(vararg kinds: ResourceKind): DestinationWithStats {
        // What the backup reads and what the restore writes, as the user grants them in the system's dialog.
        shadowOf(context as android.app.Application).grantPermissions(*kinds.flatMap { PermissionHelper.getRequiredPermissions(it) + PermissionHelper.getKindPermissions(it) }.toTypedArray())
        val destination = logInToCloud(cloud, "ann@example.org", "secret")
        offMain { destination.health.onPinDigits(ResourceKind.toInt(kinds.toSet()), null) }
        return destination
    }

    private fun openFilesTab(): TheMainActivity {
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("showOnboarding", false).commit()
        val activity = startMainActivity().also { started += it }
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_files
        return activity
    }

    private fun row(activity: TheMainActivity, text: String): View {
        var found: View? = null
        waitFor("'$text' on ${activity.getTopFragment()}") { findShownText(activity.window.decorView, text).also { found = it } != null }
        return found!!
    }

    private fun tap(view: View, long: Boolean = false) {
        val target = generateSequence(view) { it.parent as? View }.first { if (long) it.isLongClickable else it.hasOnClickListeners() }
        if (long) target.performLongClick() else target.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The Files tab's way to the categories of the latest backup (F2). */
    private fun openCategories(activity: TheMainActivity) {
        tap(row(activity, context.getString(R.string.fragment_files_item_current)))
        tap(row(activity, context.getString(R.string.destination_type_cloud_name)))
        tap(row(activity, context.getString(R.string.fragment_slices_latest_backup_item_caption)))
    }

    /** The restore mode dialog, in whichever screen's manager it was added. */
    private fun shown(fm: FragmentManager): RestoreModeDialogFragment<*>? =
        fm.fragments.firstNotNullOfOrNull { it as? RestoreModeDialogFragment<*> ?: shown(it.childFragmentManager) }

    /** The selection's restore bar button, then the mode dialog's restore button. */
    private fun restoreFromBar(activity: TheMainActivity, askMode: Boolean = true) {
        val button = activity.findViewById<View>(R.id.button_restore)
        waitFor("the restore bar") { button.isShown }
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        if (!askMode) return
        var dialog: RestoreModeDialogFragment<*>? = null
        waitFor("the restore mode dialog") { shown(activity.supportFragmentManager).also { dialog = it } != null }
        (dialog!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun contactNames() = context.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts.DISPLAY_NAME), null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /** F6: a contact selected in the backup's contact list is restored from the restore bar, the other not. */
    @Test
    fun aSelectedContactIsRestoredFromTheRestoreBar() {
        phone.contact("Ann", "+1 555 0101")
        phone.contact("Bob", "+1 555 0102")
        backUp(ResourceKind.Contacts)
        context.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null)
        val activity = openFilesTab()
        openCategories(activity)
        tap(row(activity, context.getString(R.string.resource_kind_contacts)))
        row(activity, "Bob")
        tap(row(activity, "Ann"), long = true)

        restoreFromBar(activity)

        waitFor("Ann back on the phone") { contactNames().isNotEmpty() }
        assertEquals(listOf("Ann"), contactNames())
        // The notice of the result closes with the close icon, as the app's other notices do.
        var close: TextView? = null
        activity.waitOnScreen("the notice's close icon") {
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).also { close = it }?.compoundDrawablesRelative?.get(0) != null
        }
        assertTrue(close!!.text.isBlank())
    }

    /**
     * F6: the restore bar counts what its tap restores. Two contacts selected, the list left with back, a photo of the
     * same backup opened: the bar offers the photo, and its tap restores the photo alone.
     */
    @Test
    fun afterAListIsLeftTheRestoreBarCountsWhatItsTapRestores() {
        phone.contact("Ann", "+1 555 0101")
        phone.contact("Bob", "+1 555 0102")
        val photo = phone.photo("a.jpg")
        backUp(ResourceKind.Contacts, ResourceKind.Photos)
        context.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null)
        phone.delete(photo)
        val activity = openFilesTab()
        openCategories(activity)
        tap(row(activity, context.getString(R.string.resource_kind_contacts)))
        tap(row(activity, "Ann"), long = true)
        tap(row(activity, "Bob"))
        @Suppress("DEPRECATION") activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        tap(row(activity, context.getString(R.string.resource_kind_media)))
        lateinit var cells: List<View>
        waitFor("the photo") { mediaCells(activity).also { cells = it }.size == 1 }
        tap(cells[0])

        val button = activity.findViewById<TextView>(R.id.button_restore)
        val one = context.resources.getQuantityString(R.plurals.button_restore_counted_caption, 1, 1)
        activity.waitOnScreen("the restore bar offering the photo") { button.isShown && button.text.toString() == one }
        restoreFromBar(activity)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        activity.waitOnScreen("the photo back on the phone") { downloads.walk().any { it.name == "a.jpg" } }
        assertEquals(emptyList<String>(), contactNames())
    }

    private fun messages() = context.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf(Telephony.Sms.BODY), null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /**
     * F6 for a whole category, and F9: restoring the Messages category asks to make the app the default SMS app
     * (RoleManager's request); once the user has, the held-back restore goes on, and afterwards the user is sent to
     * the default-apps settings to give the role back to the phone's own messages app.
     */
    @Test
    fun theMessagesCategoryIsRestoredOnceTheAppIsTheDefaultSmsApp() {
        phone.sms("+15550100", "Hi there")
        backUp(ResourceKind.Messages)
        context.contentResolver.delete(Telephony.Sms.CONTENT_URI, null, null)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging")
        val activity = openFilesTab()
        openCategories(activity)
        tap(row(activity, context.getString(R.string.resource_kind_messages)), long = true)

        // Messages alone can only go back into the phone's store: no mode to ask.
        restoreFromBar(activity, askMode = false)
        dialogSaying(context.getString(R.string.restore_sms_description_to_change_default_app_message, context.getString(R.string.app_name)))
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = startedForResult(activity, RoleManager.ACTION_REQUEST_ROLE)!!
        assertEquals(RoleManager.ROLE_SMS, request.getStringExtra("android.intent.extra.ROLE_NAME"))
        assertEquals(emptyList<String>(), messages())

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.packageName)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)

        waitFor("the message back on the phone") { messages().isNotEmpty() }
        assertEquals(listOf("Hi there"), messages())
        dialogSaying(context.getString(R.string.restore_sms_revert_back_default_app_message)).dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(started(activity, Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
    }

    /** F11: the restore bar's cancel stops the running restore; the selected contact isn't written. */
    @Test
    fun theRestoreBarsCancelStopsTheRunningRestore() {
        phone.contact("Ann", "+1 555 0101")
        backUp(ResourceKind.Contacts)
        context.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null)
        val activity = openFilesTab()
        openCategories(activity)
        tap(row(activity, context.getString(R.string.resource_kind_contacts)))
        tap(row(activity, "Ann"), long = true)
        held = true

        restoreFromBar(activity)
        waitFor("the restore's download") { arrived.count == 0L }
        val progress = activity.findViewById<View>(R.id.restore_progress_frame)
        waitFor("the restore progress bar") { progress.isShown }
        // The cancel button is taken while no list is selecting: the user looks at the Backups tab meanwhile.
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_backups
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.restore_cancel).performClick()
        release.countDown()

        waitFor("the progress bar gone") { !progress.isShown }
        Thread.sleep(500)
        assertEquals(emptyList<String>(), contactNames())
    }

    /**
     * F10: two backed-up photos selected in the media list are shared from the restore bar: they come back to the
     * phone and one ACTION_SEND_MULTIPLE chooser offers them as the app's FileProvider URIs, readable by the
     * receiving app.
     */
    @Test
    fun selectedPhotosAreSharedFromTheRestoreBar() {
        val bytes = listOf(ByteArray(700) { 1 }, ByteArray(900) { 2 })
        val photos = listOf(phone.photo("a.jpg", bytes[0]), phone.photo("b.jpg", bytes[1]))
        backUp(ResourceKind.Photos)
        photos.forEach { phone.delete(it) }
        val mail = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.mail"; name = "Send" } }
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg"), mail)
        // On a phone the Download folder lies in the shared storage's root; Robolectric keeps the two apart in its
        // sandbox, whose folder is the volume (see PhoneContent).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStorageDirectory().parentFile!!.toPath())
        val activity = openFilesTab()
        openCategories(activity)
        tap(row(activity, context.getString(R.string.resource_kind_media)))
        lateinit var cells: List<View>
        waitFor("the two photos") { mediaCells(activity).also { cells = it }.size == 2 }
        tap(cells[0], long = true)
        tap(cells[1])

        val share = activity.findViewById<View>(R.id.restore_share)
        waitFor("the share button") { share.isShown }
        share.performClick()

        var chooser: Intent? = null
        waitFor("the share chooser") { startedForResult(activity, Intent.ACTION_CHOOSER).also { chooser = it } != null }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(streams.all { it.authority == "com.ralrorel.cyberb2c.fileprovider" })
        assertEquals(bytes.map { it.toList() }.toSet(), streams.map { uri -> context.contentResolver.openInputStream(uri)!!.use { it.readBytes().toList() } }.toSet())
    }

    /** The photo cells the media list shows. */
    private fun mediaCells(activity: TheMainActivity): List<View> {
        val list = (activity.getTopFragment() as? MediaListFragment)?.view?.findViewById<RecyclerView>(R.id.res_list) ?: return emptyList()
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.image) != null }
    }

    /** A computer backing up to the account (its files listed on the Files tab), the app logged in, on the Files tab. */
    private fun openComputer(vararg files: Pair<String, List<DesktopStandIn.FileEntry>>): TheMainActivity {
        val computer = DesktopStandIn().also { desktop = it }
        computer.addArchive(DesktopStandIn.Archive("a1", "Office PC", "m1")).backups +=
            DesktopStandIn.Backup("b1", "Monday", "2024-05-06T10:00:00Z").apply { files.forEach { (folder, entries) -> this.files[folder] = entries.toMutableList() } }
        cloud.computers = computer
        val activity = openFilesTab()
        tap(row(activity, "Office PC"))
        return activity
    }

    /** The question where a computer's files go, answered in the system's folder picker with [folder] of the phone's storage. */
    private fun downloadInto(activity: TheMainActivity, folder: String): File {
        dialogSaying(context.getString(R.string.select_folder_message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = startedForResult(activity, Intent.ACTION_OPEN_DOCUMENT_TREE)!!
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A" + Uri.encode(folder))
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
        // The activity hands the picker's answer on 200 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        return Environment.getExternalStorageDirectory().resolve(folder)
    }

    /** F7: a computer's file inside a folder, selected in the computer's backup, is downloaded into the folder the user picks. */
    @Test
    fun aFileInAComputersFolderIsDownloaded() {
        val clip = ByteArray(3000) { (it % 11).toByte() }
        backUp(ResourceKind.Photos)
        val activity = openComputer(
            "" to listOf(DesktopStandIn.FileEntry("raw", "Raw footage", "dir")),
            "raw" to listOf(DesktopStandIn.FileEntry("clip", "clip.mov", "file", clip)),
        )
        tap(row(activity, "Raw footage"))
        tap(row(activity, "clip.mov"), long = true)

        restoreFromBar(activity)
        val folder = downloadInto(activity, "Movies/Office")

        val restored = folder.resolve("clip.mov")
        waitFor("the clip downloaded") { restored.isFile && restored.length() == clip.size.toLong() }
        assertArrayEquals(clip, restored.readBytes())
    }

    /**
     * F11 for a computer's files: the user cancels the download from the restore bar while the second file's bytes
     * arrive; the first file stays whole, and nothing of the second is left in the folder.
     */
    @Test
    fun aDownloadCancelledMidwayLeavesNoPartOfTheFile() {
        val content = ByteArray(200_000) { (it % 5).toByte() }
        val destination = backUp(ResourceKind.Photos)
        val activity = openComputer("" to listOf(DesktopStandIn.FileEntry("a", "a.mov", "file", content), DesktopStandIn.FileEntry("b", "b.mov", "file", content)))
        tap(row(activity, "a.mov"), long = true)
        tap(row(activity, "b.mov"))
        // Once the second file's bytes arrive, the user looks at the Backups tab (the cancel is taken while no list
        // is selecting) and taps the restore bar's cancel; the download goes on only once the cancel has reached it.
        val tapped = CountDownLatch(1)
        destination.encryptionKey.addObserver(object : Observer {
            override fun update(registry: ObserverRegistry, data: Any?) {
                if (tapped.count == 0L || cloud.received.count { it.path.endsWith("/content") } < 2) return
                Handler(Looper.getMainLooper()).post {
                    activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_backups
                    activity.findViewById<View>(R.id.restore_cancel).performClick()
                    tapped.countDown()
                }
                try { Thread.sleep(20_000) } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
            }
            override fun getObserverTag() = "the user's cancel"
            override fun dispose() {}
        })

        restoreFromBar(activity)
        val folder = downloadInto(activity, "Office")
        waitFor("the user's cancel") { tapped.count == 0L }

        // The files go in the selection's order, whichever comes first.
        waitFor("the cut-short download gone", seconds = 5) { folder.list()?.size == 1 }
        assertArrayEquals(content, folder.listFiles()!!.single().readBytes())
    }

    /** The intent of [action] the activity started for a result since the last look (the app starts others too). */
    private fun startedForResult(activity: TheMainActivity, action: String): Intent? =
        generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }.firstOrNull { it.action == action }

    private fun started(activity: TheMainActivity, action: String): Intent? =
        generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == action }

    /** The dialog showing [message], once it is shown. */
    private fun dialogSaying(message: String): AlertDialog {
        var shown: AlertDialog? = null
        waitFor("the dialog '$message'") {
            shown = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf {
                it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text.toString() == message
            }
            shown != null
        }
        return shown!!
    }

    /** F9's other branch: a phone without telephony restores the other categories and leaves the messages out. */
    @Test
    fun aPhoneWithoutTelephonyRestoresTheOtherCategoriesWithoutMessages() {
        phone.contact("Ann", "+1 555 0101")
        phone.sms("+15550100", "Hi there")
        backUp(ResourceKind.Contacts, ResourceKind.Messages)
        context.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null)
        context.contentResolver.delete(Telephony.Sms.CONTENT_URI, null, null)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false)
        val activity = openFilesTab()
        openCategories(activity)
        tap(row(activity, context.getString(R.string.resource_kind_messages)), long = true)
        tap(row(activity, context.getString(R.string.resource_kind_contacts)), long = true)

        restoreFromBar(activity)
        dialogSaying(context.getString(R.string.device_not_support_messages)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitFor("Ann back on the phone") { contactNames().isNotEmpty() }
        assertEquals(listOf("Ann"), contactNames())
        assertEquals(emptyList<String>(), messages())
    }

    /** Of the categories chosen, one whose permission the user declined is left out; the others come back. */
    @Test
    fun aCategoryWhosePermissionTheUserDeclinedIsNotRestored() {
        phone.contact("Ann", "+1 555 0101")
        val photo = phone.photo("a.jpg")
        backUp(ResourceKind.Contacts, ResourceKind.Photos)
        context.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null)
        phone.delete(photo)
        shadowOf(context as android.app.Application).denyPermissions(*PermissionHelper.getKindPermissions(ResourceKind.Photos).toTypedArray())
        val activity = openFilesTab()
        openCategories(activity)
        tap(row(activity, context.getString(R.string.resource_kind_contacts)), long = true)
        tap(row(activity, context.getString(R.string.resource_kind_media)), long = true)

        restoreFromBar(activity)

        waitFor("Ann back on the phone") { contactNames().isNotEmpty() }
        Thread.sleep(500)
        assertEquals(listOf("Ann"), contactNames())
        assertEquals(emptyList<String>(), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).walk().filter { it.isFile }.map { it.name }.toList())
    }

    /** F10's rules: a single file goes as ACTION_SEND; with no app to take it, a dialog says it can't be shared. */
    @Test
    fun aSingleFileIsSentAloneAndWithNoAppToTakeItTheUserIsTold() {
        val activity = openFilesTab()
        val file = File(context.filesDir, "note.txt").apply { writeText("hi") }
        share(activity, listOf(file.path))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, startedForResult(activity, Intent.ACTION_CHOOSER))
        dialogSaying(context.getString(R.string.share_dialog_can_not_share_message, file.path))

        val viewer = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.notes"; name = "Open" } }
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), viewer)
        share(activity, listOf(file.path))
        val send = startedForResult(activity, Intent.ACTION_CHOOSER)!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("hi", context.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!.use { String(it.readBytes()) })
    }
}
