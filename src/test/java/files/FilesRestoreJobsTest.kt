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
import android.provider.ContactsContract
import android.provider.Settings
import android.provider.Telephony
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import app.backup.model2.PermissionHelper
import app.archive2.RestoreScheduler
import app.di.DestinationWithStats
import app.media.MediaListFragment
import app.model.ResourceKind
import app.remote.MobileArchiveItem
import app.restore.RestoreParams
import com.ralrorel.mobile.App
import restore.AnalysisItem
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.TheMainActivity
import dialogs.RestoreModeDialogFragment
import app.util.share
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

    /**
     * FileProvider keeps each authority's folders for the process's life; a phone's don't change, but every test here
     * has its own sandbox folders, so the test forgets them.
     */
    private fun forgetFileProviderFolders() =
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    init {
        forgetFileProviderFolders()
    }

    @After
    fun tearDown() {
        forgetFileProviderFolders()
        release.countDown()
        started.forEach { it.close() }
        shadowOf(Looper.getMainLooper()).idle()
        cloud.stop()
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

    /** The restore bar's button, then the mode dialog's restore button. */
    private fun restoreFromBar(activity: TheMainActivity, askMode: Boolean = true) {
        val button = activity.findViewById<View>(R.id.button_restore_single)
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
     * F10: restored photos are shared from the browse screen: one ACTION_SEND_MULTIPLE chooser whose streams are the
     * app's FileProvider URIs of the restored files, readable by the receiving app.
     */
    @Test
    fun restoredPhotosAreSharedThroughTheFileProvider() {
        val bytes = listOf(ByteArray(700) { 1 }, ByteArray(900) { 2 })
        val photos = listOf(phone.photo("a.jpg", bytes[0]), phone.photo("b.jpg", bytes[1]))
        val destination = backUp(ResourceKind.Photos)
        photos.forEach { phone.delete(it) }
        val backup = offMain { (destination.certificates.listComputers(true).single() as MobileArchiveItem).listBackups(true).last() }
        val infra = App.getInfrastructureComponent()
        val report = RestoreScheduler(infra.fileSystem, infra.taskRunner)
            .restoreByTypes(destination.id, setOf(AnalysisItem(backup.itemId, ResourceKind.Photos)), RestoreParams(false)).blockingGet()
        val mail = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.mail"; name = "Send" } }
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg"), mail)
        val activity = openFilesTab()
        openCategories(activity)
        tap(row(activity, context.getString(R.string.resource_kind_media)))
        waitFor("the photos list") { activity.getTopFragment() is MediaListFragment }

        // On a phone the Download folder lies in the shared storage's root; Robolectric keeps the two apart in its
        // sandbox, whose folder is the volume (see PhoneContent).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStorageDirectory().parentFile!!.toPath())
        (activity.getTopFragment() as MediaListFragment).shareFiles(report.restoredFilePaths)

        val send = startedForResult(activity, Intent.ACTION_CHOOSER)!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(streams.all { it.authority == "com.ralrorel.cyberb2c.fileprovider" })
        assertEquals(bytes.map { it.toList() }.toSet(), streams.map { uri -> context.contentResolver.openInputStream(uri)!!.use { it.readBytes().toList() } }.toSet())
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
