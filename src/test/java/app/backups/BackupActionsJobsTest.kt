package app.backups

import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.backup.details.BackupDetailsFragment
import app.backup.found.BackupFoundFragment
import app.backup.model2.PermissionHelper
import app.backups.permissions.PermissionsFragment
import app.di.DestinationWithStats
import app.model.ResourceKind
import app.obberio.EncryptBackupFragment
import app.providers.ProvidersListFragment
import app.zalvalix.MigrationEnterPasswordFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.storage.openDatabase
import com.ralrorel.mobile.domain.storage.storedRows
import com.ralrorel.mobile.ui.TheMainActivity
import com.ralrorel.mobile.ui2.backups.choose.ChooseDestinationFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import standin.CloudStandIn
import standin.PhoneContent
import standin.StandInServers
import standin.close
import standin.findShownText
import standin.logInOnTheCloudScreen
import standin.logInToCloud
import standin.offMain
import standin.scanTheComputersCode
import standin.desktop.DesktopStandIn
import standin.allowThePlan
import standin.backUpFirstTime
import standin.shown
import standin.startANewBackup
import standin.startMainActivity
import standin.store
import standin.tap
import standin.visibleFragment
import standin.waitForTheCardDone
import standin.waitFor
import standin.waitOnScreen

/**
 * Jobs of the Backups tab's card: back up now (U6, the first backup after the plan and the card's button), a backup
 * found on the destination after log-in (U7), an earlier installation's (U9), a backup's details (U8) and an
 * encrypted first backup (U11), and a computer added beside the backed-up cloud from the floating button (U1), run as
 * a user runs them in the running app, with the phone's default settings, against the cloud stand-in, the phone
 * holding a contact.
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
    private val archiveName get() = App.getInfrastructureComponent().appSettings.id
    private val archivePath get() = cloud.wrm.archivesPath + archiveName + "/"

    /**
     * Logged in to the cloud (else a fresh installation that will log in to it), every kind of data allowed; [before]
     * runs before the app starts on the Backups tab.
     */
    private fun openBackupsTab(loggedIn: Boolean = true, before: () -> Unit = {}) {
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("showOnboarding", false).commit()
        shadowOf(context).grantPermissions(*ResourceKind.values().flatMap { PermissionHelper.getRequiredPermissions(it) }.toTypedArray())
        // WorkManager's instance is static and outlives the test that made it: its network tracker reads the phone's
        // network again, as it would hear of it on a phone.
        (WorkManager.getInstance(context) as WorkManagerImpl).trackers.networkStateTracker.let { it.state = it.readSystemState() }
        if (loggedIn) destination = logInToCloud(cloud, "ann@example.org", "secret") else StandInServers.pointAt(cloud)
        before()
        activity = startMainActivity().also { started += it }
    }

    private fun editor(view: View): EditText? = when {
        view is EditText && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { editor(view.getChildAt(it)) }
        else -> null
    }

    private fun confirm() {
        waitFor("the confirmation") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The empty card's button: the destinations to choose from, then the logged-in cloud. */
    private fun chooseTheLoggedInCloud() {
        activity.tap(context.getString(R.string.card_action_button_backup))
        activity.tap("ann@example.org")
    }

    /** A fresh installation's first backup: the empty card's button, the cloud, and the log-in to the account. */
    private fun logInFromTheCard() {
        activity.tap(context.getString(R.string.card_action_button_backup))
        activity.tap(context.getString(R.string.fragment_choose_destination_destination_type_cloud_info))
        activity.logInOnTheCloudScreen("ann@example.org", "secret")
    }

    /** The committed backups in the phone's archive at the stand-in. */
    private fun committedBackups() = cloud.wrm.children(archivePath + "backups/").filter { it["committed"]?.asBoolean == true }

    /** The vCards the stand-in holds for the phone's archive. */
    private fun vcards() = cloud.received.filter { it.method == "PUT" && it.path.startsWith(archivePath) && it.path.endsWith("/vcard/body/") }
        .map { String(it.body) }

    /**
     * U6: the first backup from the start, the cloud logged in to from the empty card (no earlier backup found: "New
     * backup"), then the plan: the phone registered, its data at the stand-in, the card showing it done; the card's
     * "Back up now" then sends what changed since.
     */
    @Test
    fun theFirstBackupIsShownDoneAndBackUpNowSendsWhatChanged() {
        openBackupsTab(loggedIn = false)
        logInFromTheCard()
        activity.startANewBackup()
        activity.waitForTheCardDone()
        assertTrue(cloud.received.any { it.method == "POST" && it.path == "/ams/v1/devices/" })
        assertTrue(vcards().single().contains("Ann"))
        assertNotNull(findShownText(activity.window.decorView, archiveName))

        phone.contact("Bob")
        activity.tap(context.getString(R.string.card_action_button_backup))

        waitFor("the second backup", 60) { committedBackups().size == 2 }
        assertTrue(vcards().last().contains("Bob"))
        activity.waitForTheCardDone()
    }

    /** Back on the question "no earlier backup was found" goes on as its button does: the plan, then the first backup. */
    @Test
    fun backOnTheNoEarlierBackupQuestionGoesOnWithANewBackup() {
        openBackupsTab(loggedIn = false)
        logInFromTheCard()
        activity.shown(MigrationEnterPasswordFragment::class.java).requireDialog().onBackPressed()
        activity.allowThePlan()
        activity.waitForTheCardDone()
        assertNull(activity.supportFragmentManager.fragments.find { it is MigrationEnterPasswordFragment })
    }

    /**
     * The phone's archive at the stand-in holds a committed backup that an earlier installation of the app on this
     * phone made, and this app has no record of (as after reinstalling it); [archiveJson] is the archive as it was created.
     */
    private fun backedUpByAnEarlierInstallation(
        archiveJson: String = """{"name":"$archiveName","deviceInfo":{"displayName":"${Build.MODEL}"}}""",
    ) {
        val archive = cloud.store("POST", cloud.wrm.archivesPath, archiveJson)!!
        val backup = cloud.store("POST", archive["link"].asString + "backups/", """{"type":"FULL"}""")!!["link"].asString
        cloud.store("PUT", backup + "device/", """{"model":"${Build.MODEL}"}""")
        cloud.store("POST", backup + "commit/")
    }

    /**
     * U9: the cloud holds a backup that an earlier installation of the app on a phone of this model made under a
     * password, in an archive of its own: after the cloud is chosen the app asks for that password, flags a wrong one,
     * and with the right one offers the backup it found.
     */
    @Test
    fun anEarlierInstallationsProtectedBackupIsFoundWithItsPassword() {
        openBackupsTab(loggedIn = false) { backedUpByAnEarlierInstallation("""{"name":"earlier-installation","encryption":{"encrypted":true,"password":"old-pw"}}""") }
        logInFromTheCard()
        fun asked() = visibleFragment(activity.supportFragmentManager, MigrationEnterPasswordFragment::class.java)?.view
        fun enter(password: String) = activity.shown(MigrationEnterPasswordFragment::class.java).requireView().apply {
            findViewById<EditText>(R.id.migration_password).setText(password)
            findViewById<View>(R.id.migration_positive_button).performClick()
        }
        enter("guess")
        waitFor("the wrong password flagged") { asked()?.findViewById<TextInputLayout>(R.id.migration_password_layout)?.error != null }
        enter("old-pw")

        assertNotNull(activity.shown(BackupFoundFragment::class.java))
    }

    /** U7: continuing a backup found after log-in keeps its archive and opens the plan for it. */
    @Test
    fun aFoundBackupIsContinued() {
        openBackupsTab(loggedIn = false) { backedUpByAnEarlierInstallation() }
        logInFromTheCard()
        activity.shown(BackupFoundFragment::class.java)
        activity.tap(context.getString(R.string.fragment_backup_found_item_connect_title))

        activity.allowThePlan()
        waitFor("a backup added to the archive", 60) { committedBackups().size == 2 }
        assertEquals(1, cloud.wrm.children(cloud.wrm.archivesPath).size)
    }

    /** U7: "start a new backup" deletes the found archive at the stand-in, then opens the plan for a new one. */
    @Test
    fun aFoundBackupIsDeletedAndANewOneStarted() {
        openBackupsTab(loggedIn = false) { backedUpByAnEarlierInstallation() }
        logInFromTheCard()
        activity.shown(BackupFoundFragment::class.java)
        activity.tap(context.getString(R.string.fragment_backup_found_item_overwrite_title))
        confirm()

        activity.shown(PermissionsFragment::class.java)
        assertTrue(cloud.received.any { it.method == "DELETE" && it.path == archivePath })
        assertNull(cloud.wrm.resource(archivePath))
    }

    /** U7: browsing a found backup opens its data in the Files tab. */
    @Test
    fun aFoundBackupIsBrowsed() {
        openBackupsTab { backedUpByAnEarlierInstallation() }
        chooseTheLoggedInCloud()
        activity.shown(BackupFoundFragment::class.java)
        activity.tap(context.getString(R.string.fragment_backup_found_item_browse_title))

        assertNotNull(activity.shown(ProvidersListFragment::class.java))
    }

    /** Opens the backup's details from its card. */
    private fun openDetails(): BackupDetailsFragment {
        openBackupsTab()
        activity.backUpFirstTime("ann@example.org")
        activity.tap(destination.path)
        return activity.shown(BackupDetailsFragment::class.java)
    }

    /** U8: back from the backup's details opened from its card, the tab shows the card again, the backup done. */
    @Test
    fun backFromTheDetailsTheCardIsShownAgain() {
        openDetails()
        activity.onBackPressed()

        activity.waitForTheCardDone()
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
        activity.tap(context.getString(R.string.detail_item_name_title))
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
        activity.tap(context.getString(R.string.detail_item_delete_title))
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
        activity.shown(MigrationEnterPasswordFragment::class.java).requireView().findViewById<View>(R.id.migration_negative_button).performClick()
        activity.shown(PermissionsFragment::class.java).requireView().findViewById<View>(R.id.encryption_frame).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val encryption = activity.shown(EncryptBackupFragment::class.java).requireView()
        encryption.findViewById<EditText>(R.id.password).setText("pass-1")
        encryption.findViewById<EditText>(R.id.password_copy).setText("pass-1")
        encryption.findViewById<CheckBox>(R.id.cb_save_password).isChecked = true
        encryption.findViewById<View>(R.id.button_encrypt).performClick()

        activity.allowThePlan()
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
        openBackupsTab()
        activity.backUpFirstTime("ann@example.org")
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

    /**
     * U1: with the cloud backed up, the floating button shows where the tab's list offers another destination (not over
     * the Backups card, over the Files tab's archives); its tap opens the choose screen, where the computer's code pairs
     * the computer beside the cloud.
     */
    @Test
    fun theFloatingButtonAddsAComputerBesideTheCloud() {
        openBackupsTab()
        activity.backUpFirstTime("ann@example.org")
        val button = activity.findViewById<View>(R.id.floating_button)
        assertFalse(button.isShown)

        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_files
        waitFor("the floating button over the archives") { button.isShown }
        button.performClick()
        activity.shown(ChooseDestinationFragment::class.java)
        val desktop = DesktopStandIn().start()
        try {
            activity.scanTheComputersCode(desktop)
            // The app logged in to the computer with the code's user.
            activity.waitOnScreen("the computer paired") { desktop.tokens.isNotEmpty() }
        } finally {
            desktop.stop()
        }
        assertEquals(2, storedRows(context, "Destinations"))
    }
}
