package app.backups

import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.archive.AppSettings
import app.archive2.DestinationSettingsState
import app.backup.details.BackupDetailsFragment
import app.backup.found.BackupFoundFragment
import app.backup.model2.PermissionHelper
import app.backups.permissions.PermissionsFragment
import app.di.DestinationWithStats
import app.model.ResourceKind
import app.obberio.ObbeRioFragment
import app.providers.ProvidersListFragment
import app.zalvalix.MigrationEnterPasswordFragment
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.domain.storage.openDatabase
import com.ralrorel.mobile.ui.TheMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.CloudStandIn
import standin.PhoneContent
import standin.close
import standin.findShownText
import standin.logInToCloud
import standin.offMain
import standin.proxy
import standin.shownTexts
import standin.startMainActivity
import standin.visibleFragment
import standin.waitFor

/**
 * Jobs of the Backups tab's card: back up now (U6, the first backup after the plan and the card's button), a backup
 * found on the destination after log-in (U7) and a backup's details (U8), run as a user runs them in the running app
 * against the cloud stand-in, the phone holding a contact.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the card and the rows below it are on it
class BackupActionsJobsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val cloud = CloudStandIn().apply { start(); addAccount(CloudStandIn.Account("ann@example.org", "secret")) }
    private val phone = PhoneContent(context).apply { contact("Ann") }
    private val started = mutableListOf<TheMainActivity>()
    private lateinit var destination: DestinationWithStats
    private lateinit var activity: TheMainActivity

    @After
    fun tearDown() {
        started.forEach { it.close() }
        shadowOf(Looper.getMainLooper()).idle()
        cloud.stop()
    }

    /** The phone's archive at the stand-in (the app names it by the device's id). */
    private val archivePath get() = cloud.wrm.archivesPath + destination.path + "/"

    /** Logged in to the cloud, every kind of data allowed; [before] runs before the app starts on the Backups tab. */
    private fun openBackupsTab(before: () -> Unit = {}) {
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("showOnboarding", false).commit()
        shadowOf(context).grantPermissions(*ResourceKind.values().flatMap { PermissionHelper.getRequiredPermissions(it) }.toTypedArray())
        // The phone is on a validated Wi-Fi network (WorkManager's network constraint reads it).
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).forEach { c -> shadowOf(it).addCapability(c) }
        })
        // WorkManager's instance is static and outlives the test that made it: its network tracker reads the phone's
        // network again, as it would hear of it on a phone.
        (WorkManager.getInstance(context) as WorkManagerImpl).trackers.networkStateTracker.let { it.state = it.readSystemState() }
        destination = logInToCloud(cloud, "ann@example.org", "secret")
        before()
        activity = startMainActivity().also { started += it }
        // The user backs up over any network (Settings): Robolectric never reports an available network to the
        // callback the Wi-Fi-only wait registers, as a phone does for the network it is on.
        DestinationSettingsState(proxy { _, _ -> null }, AppSettings(context)).isWifiOnly = false
    }

    /**
     * A backup of the phone's contacts in its archive at the stand-in, made by the destination as a backup runs it;
     * its end told to the dashboard as the backup operation tells it, the dashboard then idle, as after the analysis
     * that follows a backup.
     */
    private fun backUpContacts() = offMain {
        destination.health.onPinDigits(ResourceKind.toInt(setOf(ResourceKind.Contacts)), null)
        destination.encryptionKey.onIdle()
        destination.encryptionKey.reset()
    }

    private fun editor(view: View): EditText? = when {
        view is EditText && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { editor(view.getChildAt(it)) }
        else -> null
    }

    /** waitFor, failing with what the screen shows. */
    private fun waitOnScreen(what: String, done: () -> Boolean) = try {
        waitFor(what, done = done)
    } catch (e: IllegalStateException) {
        throw AssertionError("${e.message}; shown ${shownTexts(activity.window.decorView)}, top ${activity.getTopFragment()}")
    }

    /** Waits until a row showing [text] is on screen, then taps it. */
    private fun tap(text: String) {
        var row: View? = null
        waitOnScreen("'$text' shown") { findShownText(activity.window.decorView, text).also { row = it } != null }
        generateSequence(row) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T : androidx.fragment.app.Fragment> shown(type: Class<T>): T {
        waitOnScreen("${type.simpleName} shown") { visibleFragment(activity.supportFragmentManager, type) != null }
        return visibleFragment(activity.supportFragmentManager, type)!!
    }

    /** Taps the plan's button once the plan screen has checked the archive's password (a tap before is ignored). */
    private fun allowThePlan() {
        val plan = shown(PermissionsFragment::class.java)
        waitFor("the plan accepted", 30) {
            plan.view?.findViewById<View>(R.id.btn_allow)?.takeIf { plan.isVisible }?.performClick()
            Thread.sleep(1000)
            ShadowLooper.idleMainLooper()
            !plan.isVisible
        }
    }

    private fun confirm() {
        waitFor("the confirmation") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The empty card's button: the destinations to choose from, then the logged-in cloud. */
    private fun chooseTheLoggedInCloud() {
        tap(context.getString(R.string.card_action_button_backup))
        tap("ann@example.org")
    }

    /** The committed backups in the phone's archive at the stand-in. */
    private fun committedBackups() = cloud.wrm.children(archivePath + "backups/").filter { it["committed"]?.asBoolean == true }

    /** The vCards the stand-in holds for the phone's archive. */
    private fun vcards() = cloud.received.filter { it.method == "PUT" && it.path.startsWith(archivePath) && it.path.endsWith("/vcard/body/") }
        .map { String(it.body) }

    /** The first backup from the empty card: the logged-in cloud chosen, the plan allowed, the backup committed. */
    private fun backUpFirstThroughThePlan() {
        openBackupsTab()
        chooseTheLoggedInCloud()
        // No backup of a previous installation: the search says so, and the plan opens.
        shown(MigrationEnterPasswordFragment::class.java).requireView().findViewById<View>(R.id.migration_negative_button).performClick()
        allowThePlan()

        waitFor("the backup committed", 60) { committedBackups().isNotEmpty() }
    }

    /** U6: the first backup, after the plan: the phone registered, its data at the stand-in, the card shown for it. */
    @Test
    fun theFirstBackupAfterThePlanUploadsThePhonesData() {
        backUpFirstThroughThePlan()
        assertTrue(cloud.received.any { it.method == "POST" && it.path == "/ams/v1/devices/" })
        assertTrue(vcards().single().contains("Ann"))
        // The Backups tab now shows the cloud's card, named by the archive.
        waitFor("the card") { findShownText(activity.window.decorView, destination.path) != null }
    }

    /** U6: the card's "Back up now" runs a backup: what changed since the last one reaches the stand-in. */
    @Test
    fun backUpNowOnTheCardSendsWhatChanged() {
        openBackupsTab { backUpContacts() }
        phone.contact("Bob")

        tap(context.getString(R.string.card_action_button_backup))

        waitFor("the second backup", 60) { committedBackups().size == 2 }
        assertTrue(vcards().last().contains("Bob"))
    }

    /** The phone's archive at the stand-in holds a backup that this app has no record of (as after reinstalling it). */
    private fun backedUpByAnEarlierInstallation() {
        backUpContacts()
        offMain { destination.destinationInfo.remove() }
    }

    /** U7: continuing a backup found after log-in keeps its archive and opens the plan for it. */
    @Test
    fun aFoundBackupIsContinued() {
        openBackupsTab { backedUpByAnEarlierInstallation() }
        chooseTheLoggedInCloud()
        shown(BackupFoundFragment::class.java)
        tap(context.getString(R.string.fragment_backup_found_item_connect_title))

        allowThePlan()
        waitFor("a backup added to the archive", 60) { committedBackups().size == 2 }
        assertEquals(1, cloud.wrm.children(cloud.wrm.archivesPath).size)
    }

    /** U7: "start a new backup" deletes the found archive at the stand-in, then opens the plan for a new one. */
    @Test
    fun aFoundBackupIsDeletedAndANewOneStarted() {
        openBackupsTab { backedUpByAnEarlierInstallation() }
        chooseTheLoggedInCloud()
        shown(BackupFoundFragment::class.java)
        tap(context.getString(R.string.fragment_backup_found_item_overwrite_title))
        confirm()

        shown(PermissionsFragment::class.java)
        assertTrue(cloud.received.any { it.method == "DELETE" && it.path == archivePath })
        assertNull(cloud.wrm.resource(archivePath))
    }

    /** U7: browsing a found backup opens its data in the Files tab. */
    @Test
    fun aFoundBackupIsBrowsed() {
        openBackupsTab { backedUpByAnEarlierInstallation() }
        chooseTheLoggedInCloud()
        shown(BackupFoundFragment::class.java)
        tap(context.getString(R.string.fragment_backup_found_item_browse_title))

        assertNotNull(shown(ProvidersListFragment::class.java))
    }

    /** Opens the backup's details from its card. */
    private fun openDetails(): BackupDetailsFragment {
        openBackupsTab { backUpContacts() }
        tap(destination.path)
        return shown(BackupDetailsFragment::class.java)
    }

    /** The destination's record (Room's Destinations.meta). */
    private fun storedMeta(): String {
        val db = openDatabase(context)
        try {
            return db.openHelper.readableDatabase.query("SELECT meta FROM Destinations").use { it.moveToFirst(); it.getString(0) }
        } finally {
            db.close()
        }
    }

    /** U8: a renamed backup keeps its new name in the destination's record and shows it. */
    @Test
    fun aBackupIsRenamed() {
        val details = openDetails()
        tap(context.getString(R.string.detail_item_name_title))
        var name: EditText? = null
        waitFor("the name editor") { editor(details.requireView()).also { name = it } != null }
        name!!.setText("Work phone")
        name!!.onEditorAction(EditorInfo.IME_ACTION_DONE)

        waitFor("the name stored") { storedMeta().contains("Work phone") }
        waitFor("the name shown") { findShownText(details.requireView(), "Work phone") != null }
    }

    /** U8: deleting a backup from its details removes the archive at the stand-in and the phone's record of it. */
    @Test
    fun aBackupIsDeletedFromItsDetails() {
        openDetails()
        tap(context.getString(R.string.detail_item_delete_title))
        confirm()

        waitFor("the archive deleted") { cloud.wrm.resource(archivePath) == null }
        assertTrue(cloud.received.any { it.method == "DELETE" && it.path == archivePath })
        waitFor("the record cleared") { offMain { destination.destinationInfo.findBackupInfo()?.archiveId.isNullOrEmpty() } }
    }

    /**
     * U11: a password typed twice on the plan's encryption screen, "save password" on: the first backup creates the
     * archive at the stand-in encrypted with it, and the app keeps the password for the archive.
     */
    @Test
    fun theFirstBackupEncryptsTheArchiveWithTheTypedPassword() {
        openBackupsTab()
        chooseTheLoggedInCloud()
        shown(MigrationEnterPasswordFragment::class.java).requireView().findViewById<View>(R.id.migration_negative_button).performClick()
        shown(PermissionsFragment::class.java).requireView().findViewById<View>(R.id.encryption_frame).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val encryption = shown(ObbeRioFragment::class.java).requireView()
        encryption.findViewById<EditText>(R.id.password).setText("pass-1")
        encryption.findViewById<EditText>(R.id.password_copy).setText("pass-1")
        encryption.findViewById<CheckBox>(R.id.cb_save_password).isChecked = true
        encryption.findViewById<View>(R.id.button_encrypt).performClick()

        allowThePlan()
        waitFor("the backup committed", 60) { committedBackups().isNotEmpty() }
        val sent = cloud.wrm.resource(archivePath)!!["encryption"].asJsonObject
        assertEquals("pass-1", sent["password"].asString)
        waitFor("the password kept") { offMain { destination.statistics.getZalvaLix(destination.path) } == "pass-1" }
    }

    /**
     * B6: after the first backup the cloud's AMS holds the device's status as StatusReporter builds it: the plan's
     * content types, the backup's commit time and its progress (done: the card's idle state follows the backup).
     */
    @Test
    fun afterABackupTheCloudHoldsTheDevicesStatus() {
        backUpFirstThroughThePlan()
        val committed = committedBackups().single()["commitTime"].asString
        // The statuses sent for the phone (StatusReporter samples a cloud backup's progress every 20 s).
        fun sent() = cloud.received.filter { it.path.startsWith("/ams/v1/devices/") }.mapNotNull { it.json?.asJsonObject?.takeIf { s -> s.has("state") } }
        waitFor("the status of the backup", 45) { sent().any { it["lastBackupTime"]?.asString == committed } }
        val held = cloud.devices.getValue(destination.path).status!!
        assertEquals(committed, held["lastBackupTime"].asString)
        assertEquals("ok", held["status"].asString)
        val contentTypes = held["backupPlan"].asJsonObject["options"].asJsonObject["specificParameters"].asJsonObject["inclusionRules"]
            .asJsonObject["rules"].asJsonArray.map { it.asString }
        assertTrue(contentTypes.toString(), "7C28061F-0B27-4C21-A448-B5E5CB4015E4" in contentTypes) // contacts
        assertEquals(100, held["progress"].asInt)
    }
}
