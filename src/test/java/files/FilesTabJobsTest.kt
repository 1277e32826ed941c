package files

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.TheMainActivity
import org.junit.After
import app.backup.model2.PermissionHelper
import app.contactdetails.ContactDetailsFragment
import app.contacts.ContactsListFragment
import app.model.ResourceKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import app.backup.model3.RetrievalStrategy
import desktop.DesktopFragment
import standin.desktop.DesktopStandIn
import standin.pairComputer
import standin.PhoneContent
import standin.offMain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CloudStandIn
import standin.Received
import standin.logInToCloud
import standin.startMainActivity

/**
 * Jobs of the Files tab (F1 to F5 of jobs.md), run as a user runs them in the running app: the cloud
 * stand-in holds another phone's archive, the app is logged in to it, and the Files tab opens.
 */
@RunWith(RobolectricTestRunner::class)
class FilesTabJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cloud = CloudStandIn().apply { start(); addAccount(CloudStandIn.Account("ann@example.org", "secret")) }

    private val started = mutableListOf<TheMainActivity>()

    @After
    fun tearDown() {
        started.forEach { it.finish() }
        shadowOf(Looper.getMainLooper()).idle()
        cloud.stop()
    }

    /** Stores a resource as the app's upload creates it (a POST to the collection). */
    private fun post(collection: String, json: String): JsonObject {
        val reply = cloud.wrm.handle(Received("POST", collection, emptyMap(), mapOf("content-type" to "application/json"), json.toByteArray()))
        return JsonParser.parseString(String(reply.body)).asJsonObject
    }

    /** Another phone's archive with one backup in the account. */
    private fun seedArchive(): JsonObject {
        val archive = post(cloud.wrm.archivesPath, """{"deviceInfo":{"displayName":"Old phone","id":"old-phone","link":""},"name":"Old phone","links":{}}""")
        post(archive["link"].asString + "backups/", """{"inherit":1,"type":"FULL"}""")
        return archive
    }

    /** The app logged in to the cloud, past onboarding, on the Files tab. */
    private fun openFilesTab(): TheMainActivity {
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("showOnboarding", false).commit()
        logInToCloud(cloud, "ann@example.org", "secret")
        val activity = startMainActivity().also { started += it }
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_files
        return activity
    }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun texts(view: View): List<String> = when {
        view is TextView && view.isShown -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits, as a user would, until a row showing the text is on screen. */
    private fun waitForText(activity: TheMainActivity, text: String): View {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            find(activity.window.decorView, text)?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("'$text' not shown; top screen ${activity.getTopFragment()}, shown: ${texts(activity.window.decorView)}")
    }

    /** Taps the row holding the view. */
    private fun tap(view: View) {
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** This phone backed up (contacts) into the cloud by the app's own destination, as "back up now" runs it. */
    private fun backUpContacts(vararg names: String) {
        val phone = PhoneContent(context)
        names.forEach { phone.contact(it) }
        shadowOf(context as android.app.Application).grantPermissions(*PermissionHelper.getRequiredPermissions(ResourceKind.Contacts).toTypedArray())
        val destination = logInToCloud(cloud, "ann@example.org", "secret")
        offMain { destination.health.onPinDigits(ResourceKind.toInt(setOf(ResourceKind.Contacts)), null) }
    }

    /** F2: the archive, then the destination, the backup version and the category; the category's list opens. */
    private fun openContacts(activity: TheMainActivity) {
        tap(waitForText(activity, context.getString(R.string.fragment_files_item_current)))
        tap(waitForText(activity, context.getString(R.string.destination_type_cloud_name)))
        tap(waitForText(activity, context.getString(R.string.fragment_slices_latest_backup_item_caption)))
        tap(waitForText(activity, context.getString(R.string.resource_kind_contacts)))
    }

    /** F1: the Files tab lists the account's archives. */
    @Test
    fun filesTabListsTheCloudsArchives() {
        seedArchive()
        assertNotNull(waitForText(openFilesTab(), "Old phone"))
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
        // The details screen shows the contact's name (its rows: the name and the e-mail addresses).
        waitForText(activity, "Ann")
    }

    /** F5: a computer's backup opens on its root folder, its files and folders listed from the computer. */
    @Test
    fun aComputersBackupIsBrowsedFolderByFolder() {
        val desktop = DesktopStandIn().start()
        try {
            val backup = DesktopStandIn.Backup("b1", "Monday", "2024-05-06T10:00:00Z").apply {
                files[""] = mutableListOf(DesktopStandIn.FileEntry("docs", "Documents", "dir"), DesktopStandIn.FileEntry("n", "notes.txt", "file", "hi".toByteArray()))
            }
            desktop.addArchive(DesktopStandIn.Archive("a1", "Office PC", "m1")).backups += backup
            context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("showOnboarding", false).commit()
            val computer = pairComputer(desktop)
            val plan = offMain { computer.securityPolicy.listPlans(RetrievalStrategy.REFRESH).flatten().single() }
            val point = offMain { plan.getRecoveryPoint(RetrievalStrategy.REFRESH) }!!
            val activity = startMainActivity().also { started += it }
            activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_files
            shadowOf(Looper.getMainLooper()).idle()
            // What the Files tab's desktop row opens (CompositeArchivesListPresenter.openDesktopArchive).
            activity.pushFragment(DesktopFragment.newInstance(point.name, point.itemId, computer.id, plan.id, 0), null)
            waitForText(activity, "notes.txt")
            val root = activity.getTopFragment()
            assertTrue(root is DesktopFragment)
            waitForText(activity, "Documents")
        } finally {
            desktop.stop()
        }
    }
}
