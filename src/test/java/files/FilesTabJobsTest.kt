package files

import android.content.Context
import android.os.Looper
import android.text.format.DateUtils
import java.time.Instant
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ImageView
import android.graphics.drawable.BitmapDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.TheMainActivity
import org.junit.After
import app.backup.model2.PermissionHelper
import app.contactdetails.ContactDetailsFragment
import app.contacts.ContactsListFragment
import app.messages.MessagesFragment
import app.media.MediaListFragment
import app.mediaviewer.MediaDetailFragment
import app.player.VideoFragment
import app.zalvalix.EnterPasswordDialogFragment
import android.widget.CheckBox
import android.widget.EditText
import app.destinations.ZalvaLixFragment
import app.di.DestinationWithStats
import androidx.recyclerview.widget.RecyclerView
import standin.close
import standin.findShownText
import standin.shown
import standin.shownTexts
import standin.visibleFragment
import standin.waitFor
import calendar.ui.CalendarsListFragment
import app.model.ResourceKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import desktop.DesktopFragment
import standin.desktop.DesktopStandIn
import standin.PhoneContent
import standin.offMain
import standin.tap
import standin.waitOnScreen
import standin.signOutFromTheSettingsTab
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CloudStandIn
import standin.store
import standin.logInToCloud
import standin.startMainActivity

/**
 * Jobs of the Files tab (F1 to F5 of jobs.md, and U12 for a phone's archive), run as a user runs them in the running
 * app: the cloud stand-in holds another phone's archive, the app is logged in to it, and the Files tab opens.
 */
@RunWith(RobolectricTestRunner::class)
class FilesTabJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cloud = CloudStandIn().apply { start(); addAccount(CloudStandIn.Account("ann@example.org", "secret")) }

    private val started = mutableListOf<TheMainActivity>()
    private lateinit var destination: DestinationWithStats

    @After
    fun tearDown() {
        started.forEach { it.close() }
        shadowOf(Looper.getMainLooper()).idle()
        cloud.stop()
    }

    /** Stores a resource as the app's upload creates it (a POST to the collection). */
    private fun post(collection: String, json: String): JsonObject = cloud.store("POST", collection, json)!!

    /** Another phone's archive with one backup in the account, kept under [password] and committed at [committed] if given. */
    private fun seedArchive(password: String? = null, committed: String? = null): JsonObject {
        val encryption = password?.let { ""","encryption":{"encrypted":true,"password":"$it"}""" }.orEmpty()
        val commit = committed?.let { ""","committed":true,"commitTime":"$it"""" }.orEmpty()
        val archive = post(cloud.wrm.archivesPath, """{"deviceInfo":{"displayName":"Old phone","id":"old-phone","link":""},"name":"Old phone"$encryption,"links":{}}""")
        post(archive["link"].asString + "backups/", """{"inherit":1,"type":"FULL"$commit}""")
        return archive
    }

    /** The app logged in to the cloud, past onboarding, on the Files tab. */
    private fun openFilesTab(afterLogIn: () -> Unit = {}): TheMainActivity {
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("showOnboarding", false).commit()
        destination = logInToCloud(cloud, "ann@example.org", "secret")
        afterLogIn()
        val activity = startMainActivity().also { started += it }
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_files
        return activity
    }

    /** Waits, as a user would, until a row showing the text is on screen. */
    private fun waitForText(activity: TheMainActivity, text: String): View {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            findShownText(activity.window.decorView, text)?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("'$text' not shown; top screen ${activity.getTopFragment()}, shown: ${shownTexts(activity.window.decorView)}")
    }

    /** Taps the row holding the view. */
    private fun tap(view: View) {
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** This phone backed up (contacts) into the cloud by the app's own destination, as "back up now" runs it. */
    private fun backUpContacts(vararg names: String) = backUp(ResourceKind.Contacts) { names.forEach { contact(it) } }

    /** F2: the archive, then the destination, the backup version and the category; the category's list opens. */
    private fun openContacts(activity: TheMainActivity) = openCategory(activity, R.string.resource_kind_contacts)

    private fun openCategory(activity: TheMainActivity, category: Int) {
        tap(waitForText(activity, context.getString(R.string.fragment_files_item_current)))
        tap(waitForText(activity, context.getString(R.string.destination_type_cloud_name)))
        tap(waitForText(activity, context.getString(R.string.fragment_slices_latest_backup_item_caption)))
        tap(waitForText(activity, context.getString(category)))
    }

    /** This phone's data of [kind] backed up into the cloud by the app's own destination, as "back up now" runs it. */
    private fun backUp(vararg kinds: ResourceKind, fill: PhoneContent.() -> Unit) {
        PhoneContent(context).fill()
        kinds.forEach { shadowOf(context as android.app.Application).grantPermissions(*PermissionHelper.getRequiredPermissions(it).toTypedArray()) }
        val destination = logInToCloud(cloud, "ann@example.org", "secret")
        offMain { destination.health.onPinDigits(ResourceKind.toInt(kinds.toSet()), null) }
    }

    /** F1: the Files tab lists the account's archives; the account's computers (none) are listed without an error. */
    @Test
    fun filesTabListsTheCloudsArchives() {
        seedArchive()
        val activity = openFilesTab()
        assertNotNull(waitForText(activity, "Old phone"))
        waitFor("the computers' listing") { cloud.received.any { it.path.endsWith("/mobile/v3/locations") } }
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertNull(findShownText(activity.window.decorView, context.getString(R.string.network_exception_oops)))
    }

    /** B8: after the account's tokens expire at the cloud, the Files tab refreshes the token and lists the archives. */
    @Test
    fun expiredTokensAreRefreshedAndTheArchivesListed() {
        seedArchive()
        val activity = openFilesTab { cloud.expireTokens("ann@example.org") }
        assertNotNull(waitForText(activity, "Old phone"))
        assertTrue(cloud.received.any { it.path == "/api/idp/v1/token" && it.form["grant_type"] == "refresh_token" })
    }

    /** A time as the Files tab words it, relative to [now]. */
    private fun relative(time: Long, now: Long) = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.SECOND_IN_MILLIS, 0).toString()

    /**
     * F1: the Files tab dates the phone's backup and a computer's backup by the times the cloud and the computer sent:
     * the phone's made just now, the computer's on the day it was made.
     */
    @Test
    fun theFilesTabDatesThePhonesAndTheComputersBackupsAsSent() {
        val backedUp = System.currentTimeMillis()
        backUpContacts("Ann")
        val desktop = DesktopStandIn()
        try {
            desktop.addArchive(DesktopStandIn.Archive("a1", "Office PC", "m1")).backups += DesktopStandIn.Backup("b1", "Monday", "2025-03-04T18:30:00Z")
            cloud.computers = desktop
            val activity = openFilesTab()
            waitForText(activity, "Office PC")
            waitForText(activity, context.getString(R.string.fragment_files_item_current))

            val shown = shownTexts(activity.window.decorView)
            val sinceTheBackup = (0..(System.currentTimeMillis() - backedUp) / 1000 + 1).map { relative(backedUp, backedUp + it * 1000) }
            assertTrue("$shown, $sinceTheBackup", shown.any { it in sinceTheBackup })
            val computersDay = relative(Instant.parse("2025-03-04T18:30:00Z").toEpochMilli(), System.currentTimeMillis())
            assertTrue("$shown, $computersDay", shown.any { it.endsWith(", $computersDay") })
        } finally {
            desktop.stop()
        }
    }

    /** A phone's backup whose time the cloud sent without milliseconds is dated on the day it was made. */
    @Test
    fun aBackupTimeWithoutMillisecondsIsDatedOnItsDay() {
        seedArchive(committed = "2025-02-10T08:00:00Z")
        val activity = openFilesTab()
        waitForText(activity, "Old phone")
        waitForText(activity, relative(Instant.parse("2025-02-10T08:00:00Z").toEpochMilli(), System.currentTimeMillis()))
    }

    /** F2: opening an archive leads through destination and version to the category's items. */
    @Test
    fun anArchiveOpensThroughDestinationVersionAndCategory() {
        backUpContacts("Ann")
        val activity = openFilesTab()
        openContacts(activity)
        assertEquals(ContactsListFragment::class.java, activity.getTopFragment()?.javaClass)
    }

    /** F3: the backed-up contacts are listed and one opens on its details. */
    @Test
    fun backedUpContactsAreListedAndOneShowsItsDetails() {
        backUpContacts("Ann", "Bob")
        val activity = openFilesTab()
        openContacts(activity)
        waitForText(activity, "Bob")
        tap(waitForText(activity, "Ann"))
        assertEquals(ContactDetailsFragment::class.java, activity.getTopFragment()?.javaClass)
        // The details screen shows the contact's name (its rows: the name, the account and the e-mail addresses).
        waitForText(activity, "Ann")
        waitForText(activity, context.getString(R.string.contact_details_field_account_caption))
    }

    /**
     * F5: a computer that backs up to the account is listed on the Files tab (the cloud's web restore); its row
     * opens the backup's root folder, its files and folders listed from the computer, and a tapped folder opens on its own.
     */
    @Test
    fun aComputersBackupIsBrowsedFolderByFolder() {
        val desktop = DesktopStandIn()
        try {
            val activity = openAComputersBackup(desktop)
            val root = activity.getTopFragment()
            assertTrue(root is DesktopFragment)
            tap(waitForText(activity, "Documents"))
            waitForText(activity, "report.pdf")
            assertTrue(activity.getTopFragment() is DesktopFragment && activity.getTopFragment() !== root)
        } finally {
            desktop.stop()
        }
    }

    /** The Files tab open on the root folder of the backup of "Office PC", a computer that backs up to the account. */
    private fun openAComputersBackup(desktop: DesktopStandIn): TheMainActivity {
        val backup = DesktopStandIn.Backup("b1", "Monday", "2024-05-06T10:00:00Z").apply {
            files[""] = mutableListOf(DesktopStandIn.FileEntry("docs", "Documents", "dir"), DesktopStandIn.FileEntry("n", "notes.txt", "file", "hi".toByteArray()))
            files["docs"] = mutableListOf(DesktopStandIn.FileEntry("r", "report.pdf", "file", "pdf".toByteArray()))
        }
        desktop.addArchive(DesktopStandIn.Archive("a1", "Office PC", "m1")).backups += backup
        cloud.computers = desktop
        val activity = openFilesTab()
        tap(waitForText(activity, "Office PC"))
        waitForText(activity, "notes.txt")
        return activity
    }

    /**
     * F5: signing out (the Settings tab's menu) while a computer's backup is open on the Files tab: the account's
     * destination is gone, so the tab's screens close at once (the main thread is not held for seconds): back on the
     * tab, its list of archives shows.
     */
    @Test
    fun signingOutTakesTheFilesTabBackToItsListAtOnce() {
        val desktop = DesktopStandIn()
        try {
            val activity = openAComputersBackup(desktop)
            activity.signOutFromTheSettingsTab()
            val signedOut = System.currentTimeMillis()
            activity.tap(context.getString(R.string.fragment_archives_list_title))
            activity.waitOnScreen("the Files tab's list") { activity.getTopFragment() is FilesRootFragment }
            val took = System.currentTimeMillis() - signedOut
            assertTrue("the list shown $took ms after the sign-out", took < 4_000) // a phone reports a main thread held 5 s as not responding
        } finally {
            desktop.stop()
        }
    }

    /** F3: the backed-up calendars are listed by account, each with its name. */
    @Test
    fun backedUpCalendarsAreListed() {
        backUp(ResourceKind.Calendars) { event(calendar("Holidays"), "Beach") }
        val activity = openFilesTab()
        openCategory(activity, R.string.resource_kind_calendars)
        waitForText(activity, "ann@example.com")
        waitForText(activity, "Holidays")
        assertEquals(CalendarsListFragment::class.java, activity.getTopFragment()?.javaClass)
    }

    /** F3: the backed-up message threads are listed, and a thread opens on its messages. */
    @Test
    fun backedUpMessageThreadsAreListedAndOneShowsItsMessages() {
        backUp(ResourceKind.Messages) {
            sms("+15550111", "Bring the cake", 1_600_000_000_000)
            sms("+15550111", "See you at noon")
            sms("+15550122", "Other thread")
        }
        val activity = openFilesTab()
        openCategory(activity, R.string.resource_kind_messages)
        waitForText(activity, "Other thread")
        tap(waitForText(activity, "See you at noon"))
        assertEquals(MessagesFragment::class.java, activity.getTopFragment()?.javaClass)
        waitForText(activity, "Bring the cake")
    }

    /** F4: the backed-up photos are shown through Glide from the cloud; a video opens, and its player reads the video there. */
    @Test
    fun backedUpMediaAreShownAndAVideoIsPlayedFromTheCloud() {
        val movie = ByteArray(5000) { (it * 7).toByte() }
        backUp(ResourceKind.Photos, ResourceKind.Videos) { photo("beach.jpg"); video("party.mp4", movie) }
        val activity = openFilesTab()
        openCategory(activity, R.string.resource_kind_media)
        val list = activity.getTopFragment() as MediaListFragment
        fun rows() = list.requireView().findViewById<RecyclerView>(R.id.res_list).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
        waitFor("the photo and the video") { rows().count { it.findViewById<View>(R.id.im_video) != null } == 2 }
        // The photo's cell shows the picture Glide fetched from the photo's thumbnail at the cloud.
        val photo = rows().single { it.findViewById<View>(R.id.im_video)?.isShown == false }.findViewById<ImageView>(R.id.image)
        waitFor("the photo's picture") { photo.drawable is BitmapDrawable }
        assertTrue(cloud.received.any { it.method == "GET" && it.path.endsWith("beach.jpg/thumbnail/body/") })
        tap(rows().single { it.findViewById<View>(R.id.im_video)?.isShown == true })
        val viewer = activity.getTopFragment() as MediaDetailFragment
        lateinit var player: VideoFragment
        waitFor("the video's page") { visibleFragment(viewer.childFragmentManager, VideoFragment::class.java)?.also { player = it } != null }
        player.playButton.performClick()
        // ExoPlayer's progressive loader (its requests ask for Icy metadata) reads the video's body from the cloud.
        waitFor("the video read from the cloud") {
            cloud.received.any { it.header("Icy-MetaData") != null && cloud.wrm.body(it.path)?.contentEquals(movie) == true }
        }
    }

    /** F5: a computer's archive kept under a password opens only once the password dialog is given the right one. */
    @Test
    fun aProtectedComputersArchiveAsksForItsPassword() {
        val desktop = DesktopStandIn()
        try {
            val archive = desktop.addArchive(DesktopStandIn.Archive("a2", "Laptop", "m2", password = "pw")).apply {
                backups += DesktopStandIn.Backup("b1", "Monday", "2024-05-06T10:00:00Z").apply {
                    files[""] = mutableListOf(DesktopStandIn.FileEntry("n", "notes.txt", "file", "hi".toByteArray()))
                }
            }
            cloud.computers = desktop
            val activity = openFilesTab()
            tap(waitForText(activity, "Laptop"))
            var asked: EnterPasswordDialogFragment? = null
            fun enter(password: String) {
                lateinit var dialog: EnterPasswordDialogFragment
                waitFor("the password dialog") {
                    visibleFragment(activity.supportFragmentManager, EnterPasswordDialogFragment::class.java)?.takeIf { it !== asked }?.also { dialog = it } != null
                }
                asked = dialog
                dialog.requireView().findViewById<EditText>(R.id.password).setText(password)
                dialog.requireView().findViewById<View>(R.id.accept_button).performClick()
                shadowOf(Looper.getMainLooper()).idle()
            }
            // A wrong password: the archive stays shut and the dialog asks again.
            enter("guess")
            enter("pw")
            waitForText(activity, "notes.txt")
            assertEquals(listOf("guess", "pw"), archive.passwordsReceived)
        } finally {
            desktop.stop()
        }
    }

    /**
     * U12: another phone's archive kept under a password asks for it when it is opened; a wrong one is refused, and the
     * right one, with "save password" on, opens the archive's backup versions and is kept for it.
     */
    @Test
    fun aPhonesProtectedArchiveOpensWithItsPasswordAndKeepsIt() {
        seedArchive(password = "pw")
        val activity = openFilesTab()
        tap(waitForText(activity, "Old phone"))
        tap(waitForText(activity, context.getString(R.string.destination_type_cloud_name)))
        fun enter(password: String) {
            val screen = activity.shown(ZalvaLixFragment::class.java).requireView()
            screen.findViewById<EditText>(R.id.archive_password_password).setText(password)
            screen.findViewById<CheckBox>(R.id.archive_password_save_password_check_box).isChecked = true
            screen.findViewById<View>(R.id.archive_password_continue_button).performClick()
        }
        enter("guess")
        waitForText(activity, context.getString(R.string.fragment_archive_password_invalid_password_message))
        enter("pw")

        waitForText(activity, context.getString(R.string.fragment_slices_latest_backup_item_caption))
        waitFor("the password kept") { offMain { destination.statistics.getZalvaLix("Old phone") } == "pw" }
    }
}
