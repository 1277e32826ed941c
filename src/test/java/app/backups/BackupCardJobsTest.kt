package app.backups

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import android.os.PowerManager
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.archive.AppSettings
import app.di.DestinationWithStats
import battery.BatteryOptimizationDialogFragment
import app.backup.model2.PermissionHelper
import app.model.ResourceKind
import app.backup.schedule.UniqueWorkType
import app.backups.composite.CompositeBackupsListPresenter
import app.backups.composite.PauseBottomSheetDialogFragment
import app.operation2.TimeInterval
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.domain.storage.storedRows
import com.ralrorel.mobile.ui.ObserverRegistry
import com.ralrorel.mobile.ui.TheMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import standin.CloudStandIn
import standin.PhoneContent
import standin.Received
import standin.Reply
import standin.backUpFirstTime
import standin.close
import standin.findShownText
import standin.logInOnTheCloudScreen
import standin.logInToCloud
import standin.offMain
import standin.shown
import standin.signOutFromTheSettingsTab
import standin.startMainActivity
import standin.startTheFirstBackup
import standin.tap
import standin.waitFor
import standin.waitForTheCardDone
import standin.waitOnScreen
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import t2.MigrationV2LocalInteractor

/**
 * Jobs of the Backups tab's cards (U10, U13-U15, U17) in the running app (TheMainActivity with the
 * manifest's App), with the phone's default settings: the pause sheet, reconnect and re-log-in, sign-out, the
 * battery and hibernation exclusions and the deprecated old app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the card and the rows below it are on it
class BackupCardJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val login = "u${System.nanoTime()}@example.com"
    private lateinit var activity: TheMainActivity

    /** The requests the cloud holds until [release] opens, as a slow network would: none unless a test says. */
    @Volatile private var held: (Received) -> Boolean = { false }
    private val release = CountDownLatch(1)
    /** While [unreachable], the cloud drops every connection, as a network gone would. */
    @Volatile private var unreachable = false
    private val cloud = object : CloudStandIn() {
        override fun handle(request: Received): Reply {
            if (unreachable) throw ConnectionDropped()
            if (held(request)) release.await(30, TimeUnit.SECONDS)
            return super.handle(request)
        }
    }.apply { start(); addAccount(CloudStandIn.Account(login, "pw")) }

    /** Ends the exchange with no answer: the HTTP server closes the connection. */
    private class ConnectionDropped : Error()

    init {
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("showOnboarding", false).commit()
    }

    @After
    fun tearDown() {
        release.countDown()
        if (::activity.isInitialized) activity.close()
        // On a phone the settings screen that the hibernation exclusion opens stops the app, and its onStop clears
        // the process-wide mark set before it opened; the test's activity is never stopped.
        ObserverRegistry.flushPending()
        cloud.stop()
    }

    /** The cloud destination the user logged in to (the start then opens the Backups tab with its card). */
    private fun cloud(): DestinationWithStats = logInToCloud(cloud, login, "pw")

    /** The phone holds a contact and lets the app read all it backs up; the user logged in to the cloud. */
    private fun aPhoneLoggedIn(): DestinationWithStats {
        PhoneContent(app).contact("Ann")
        shadowOf(app).grantPermissions(*ResourceKind.values().flatMap { PermissionHelper.getRequiredPermissions(it) }.toTypedArray())
        return cloud()
    }

    /** The app started on the Backups tab, its list's presenter attached. */
    private fun start(): TheMainActivity = startMainActivity().also {
        activity = it
        waitFor("the backups list") { it.findScreen(CompositeBackupsListPresenter.presenterName) != null }
    }

    private fun presenter() = activity.findScreen(CompositeBackupsListPresenter.presenterName) as CompositeBackupsListPresenter

    private fun dialog(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    /** The dialog the app shows through FragmentNavigation.showDialogFragment (in the current tab's manager). */
    private fun shownDialog(fm: FragmentManager = activity.supportFragmentManager): DialogFragment? =
        (fm.findFragmentByTag("DialogFragment") as DialogFragment?)?.takeIf { it.dialog?.isShowing == true }
            ?: fm.fragments.firstNotNullOfOrNull { shownDialog(it.childFragmentManager) }

    private fun dialogText(): String? = shownDialog()?.dialog?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun tapDialogButton(button: Int) {
        waitFor("a dialog") { shownDialog() != null }
        shownDialog()!!.dialog!!.findViewById<View>(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun resumeWork(): WorkInfo? = WorkManager.getInstance(app)
        .getWorkInfosForUniqueWork(UniqueWorkType.RESUME_MANUAL_BACKUP_AFTER_PAUSE.workName).get()
        .singleOrNull { it.state == WorkInfo.State.ENQUEUED }

    /** Taps the notice line a card shows in place of its button (paused, signed out, disconnected, ...). */
    private fun tapTheCardsNotice() {
        var notice: View? = null
        activity.waitOnScreen("the card's notice", 30) {
            activity.window.decorView.findViewById<View>(R.id.bottom_frame_error_clickable)?.takeIf { it.isShown }.also { notice = it } != null
        }
        notice!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The card's "Pause" during the backup the cloud holds: the pause sheet. */
    private fun openThePauseSheet(): View {
        activity.tap(activity.getString(R.string.card_action_button_pause), 30)
        return activity.shown(PauseBottomSheetDialogFragment::class.java).requireView()
    }

    private fun committedBackups(destination: DestinationWithStats) =
        cloud.wrm.children(cloud.wrm.archivesPath + destination.path + "/backups/").filter { it["committed"]?.asBoolean == true }

    /**
     * U10: the card's "Pause" while a backup sends new photos, then a short pause: the backup stops after the photo it
     * was sending, the pause is stored and the resume planned for its end; the card's notice then resumes the backup,
     * which sends every photo: the cloud's newest backup holds the content of each.
     */
    @Test
    fun aBackupPausedFromTheCardIsResumedFromIt() {
        val destination = aPhoneLoggedIn()
        start().backUpFirstTime(login)
        PhoneContent(app).apply { repeat(2) { photo("new-$it.jpg") } }
        held = { it.method == "PUT" && it.path.endsWith("/content/body/") }
        activity.tap(activity.getString(R.string.card_action_button_backup))
        waitFor("a photo being sent", 30) { synchronized(cloud.received) { cloud.received.any(held) } }
        openThePauseSheet().findViewById<View>(R.id.pause_to_hours).performClick()
        // The backup stops once the cloud has answered what it was sending.
        held = { false }
        release.countDown()

        waitFor("the resume planned", 30) { resumeWork() != null }
        assertEquals(TimeInterval.SHORT, offMain { destination.destinationInfo.getBackupInfo().pauseType })
        assertTrue(resumeWork()!!.initialDelayMillis > 0)
        val committed = committedBackups(destination).size
        tapTheCardsNotice()
        waitFor("the backup resumed", 60) { committedBackups(destination).size > committed }
        assertEquals(listOf(true, true), photosWithContent(destination))
    }

    /** For each photo in the cloud's newest backup, whether the backup holds its content. */
    private fun photosWithContent(destination: DestinationWithStats): List<Boolean> {
        val device = committedBackups(destination).last()["link"].asString + "device/"
        return cloud.wrm.children(device + "photos/").flatMap { cloud.wrm.children(it["link"].asString + "assets/") }
            .map { cloud.wrm.body(it["link"].asString + "content/body/") != null }
    }

    /** U10: stopping the first backup from the card asks for confirmation first; confirmed, the stop is stored. */
    @Test
    fun stoppingTheFirstBackupFromTheCardAsksFirst() {
        val destination = aPhoneLoggedIn()
        held = { it.method == "POST" && it.path.endsWith("/backups/") }
        start().startTheFirstBackup(login)
        openThePauseSheet().findViewById<View>(R.id.pause_at_all).performClick()

        waitFor("the confirmation") { dialogText() == activity.getString(R.string.first_backup_manual_cancellation_dialog_message) }
        assertEquals(TimeInterval.NONE, offMain { destination.destinationInfo.getBackupInfo().pauseType })
        tapDialogButton(android.R.id.button1)
        // The backup stops once the cloud has answered what it was sending.
        held = { false }
        release.countDown()

        waitFor("the stop stored") { offMain { destination.destinationInfo.getBackupInfo().pauseType } == TimeInterval.STOP }
    }

    /**
     * U13: the app reopened while the cloud is out of reach shows the card disconnected; meanwhile the account was
     * signed out elsewhere (sessions ended, password changed). The card's notice reconnects, the cloud answers 401, the
     * re-log-in prompt appears, and its button opens the cloud's log-in; the new password logs in again, and the tab shows
     * the card connected.
     */
    @Test
    fun reconnectingTheCardAfterA401LeadsToTheLogIn() {
        aPhoneLoggedIn()
        start().backUpFirstTime(login)
        activity.close()
        unreachable = true
        start()
        activity.waitOnScreen("the card disconnected", 60) {
            findShownText(activity.window.decorView, activity.getString(R.string.card_description_disconnect_cloud, activity.getString(R.string.branded_cloud_name))) != null
        }
        unreachable = false
        cloud.endSessions(login)
        cloud.account(login)!!.password = "changed"

        tapTheCardsNotice()
        waitFor("the re-log-in prompt", 30) { dialogText() == activity.getString(R.string.backup_card_unauth_dialog_message_cloud) }
        tapDialogButton(android.R.id.button1)

        activity.logInOnTheCloudScreen(login, "changed")
        activity.waitForTheCardDone()
    }

    /**
     * U14: signing out from the Settings tab's menu, confirmed: the archive session at the cloud closes, the
     * destination's rows go, and the Backups tab shows no card for it. (The card itself offers sign-out only for an
     * account the cloud reports disabled, which nothing in the app detects.)
     */
    @Test
    fun signingOutClosesTheSessionAndRemovesTheCard() {
        aPhoneLoggedIn()
        start().backUpFirstTime(login)
        activity.signOutFromTheSettingsTab()

        waitFor("the destination removed") { storedRows(app, "Destinations") == 0 }
        assertEquals(0, storedRows(app, "Backups"))
        assertTrue(cloud.received.any { it.method == "DELETE" && it.path.endsWith("/session") })
        activity.tap(activity.getString(R.string.fragment_backups_list_title))
        activity.waitOnScreen("no card") { findShownText(activity.window.decorView, activity.getString(R.string.backup_card_last_upload_caption)) == null }
    }

    /**
     * U15: the list asks to ignore battery optimisation and opens the system's request for this package; refused
     * there, it asks once more, and a refusal with "don't ask again" checked is stored (no more requests).
     */
    @Test
    fun batteryExclusionIsRequestedAndARefusalIsStored() {
        cloud()
        start()
        val request = activity.getString(R.string.battery_optimization_request, activity.getString(R.string.app_name))
        waitFor("the battery request") { dialogText() == request }
        tapDialogButton(android.R.id.button1)

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.intent.action)
        assertEquals("package:${app.packageName}", started.intent.dataString)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        waitFor("the second request") { shownDialog() is BatteryOptimizationDialogFragment }
        shownDialog()!!.dialog!!.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        tapDialogButton(android.R.id.button2)

        assertFalse(presenter().batteryOptimizationInteractor.shouldRequest())
    }

    /**
     * U15: with continuous backup on (battery exempt), the list asks to exclude the app from hibernation and opens the
     * system's settings for this package; back from them still not excluded, it asks again.
     */
    @Test
    fun hibernationExclusionOpensTheSettingsAndAsksAgainWhileNotExcluded() {
        cloud()
        AppSettings(app).isOffline = true // the continuous backup setting
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        start()
        val request = activity.getString(R.string.perm_auto_reset_app_hibernation_exclusion_request_android_12, activity.getString(R.string.app_name))
        waitFor("the hibernation request") { dialogText() == request }
        tapDialogButton(android.R.id.button1)

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("package:${app.packageName}", started.intent.dataString)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        val again = activity.getString(R.string.perm_auto_reset_app_hibernation_secondary_request_agree)
        waitFor("the second request") { (shownDialog()?.dialog?.findViewById<TextView>(android.R.id.button1))?.text == again }
    }

    /** U17: an installed deprecated app is named on "add"; its button opens the system settings of the old package. */
    @Test
    fun aDeprecatedAppInstalledOpensItsSettings() {
        val old = MigrationV2LocalInteractor.MigratedApp.RALROREL_MOBILE.oldPackageId
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = old
            applicationInfo = ApplicationInfo().apply { packageName = old }
        })
        start()

        presenter().onAddClick()
        ShadowLooper.idleMainLooper()
        tapDialogButton(android.R.id.button1)

        val intent: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:$old", intent.dataString)
    }
}
