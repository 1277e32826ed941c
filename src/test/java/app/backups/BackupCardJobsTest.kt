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
import com.ralrorel.mobile.domain.storage.openDatabase
import com.ralrorel.mobile.ui.ObserverRegistry
import com.ralrorel.mobile.ui.TheMainActivity
import com.ralrorel.mobile.ui2.backups.login.cloud.CloudLoginFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.CloudStandIn
import standin.PhoneContent
import standin.StandInServers
import standin.close
import standin.logInToCloud
import standin.offMain
import standin.startMainActivity
import standin.visibleFragment
import standin.waitFor
import t2.MigrationV2LocalInteractor

/**
 * Jobs of the Backups tab's cards (U10, U13-U15, U17) in the running app (TheMainActivity with the
 * manifest's App): the pause sheet, reconnect and re-log-in, sign-out, the battery and hibernation
 * exclusions and the deprecated old app.
 */
@RunWith(RobolectricTestRunner::class)
class BackupCardJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val servers = StandInServers.start()
    private val login = "u${System.nanoTime()}@example.com"
    private lateinit var activity: TheMainActivity

    init {
        servers.cloud.addAccount(CloudStandIn.Account(login, "pw"))
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("showOnboarding", false).commit()
    }

    @After
    fun tearDown() {
        if (::activity.isInitialized) activity.close()
        // On a phone the settings screen that the hibernation exclusion opens stops the app, and its onStop clears
        // the process-wide mark set before it opened; the test's activity is never stopped.
        ObserverRegistry.flushPending()
    }

    /** The cloud destination the user logged in to (the start then opens the Backups tab with its card). */
    private fun cloud(): DestinationWithStats = logInToCloud(servers.cloud, login, "pw")

    /** The phone's contacts backed up into the cloud by the app's own destination, as "back up now" runs it. */
    private fun backedUp(): DestinationWithStats {
        PhoneContent(app).contact("Ann")
        shadowOf(app).grantPermissions(*PermissionHelper.getRequiredPermissions(ResourceKind.Contacts).toTypedArray())
        return cloud().also { offMain { it.health.onPinDigits(ResourceKind.toInt(setOf(ResourceKind.Contacts)), null) } }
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

    private fun rows(table: String): Int = openDatabase(app).let {
        try { it.openHelper.readableDatabase.query("SELECT COUNT(*) FROM $table").use { c -> c.moveToFirst(); c.getInt(0) } } finally { it.close() }
    }

    /** U10: the pause sheet's short pause cancels the backup, stores the pause and plans the resume for its end. */
    @Test
    fun shortPauseFromTheSheetStoresThePauseAndDelaysTheResume() {
        val destination = backedUp()
        val info = destination.destinationInfo
        start()
        val sheet = PauseBottomSheetDialogFragment.newInstance(destination.id)
        sheet.show(activity.supportFragmentManager, PauseBottomSheetDialogFragment.getTag())
        ShadowLooper.idleMainLooper()

        sheet.requireView().findViewById<View>(R.id.pause_to_hours).performClick()

        waitFor("the resume planned") { resumeWork() != null }
        assertEquals(TimeInterval.SHORT, offMain { info.getBackupInfo().pauseType })
        val resume = resumeWork()!!
        assertTrue(resume.initialDelayMillis > 0)
        waitFor("the sheet closed") { dialog(PauseBottomSheetDialogFragment.getTag()) == null }
    }

    /** U10: before the first backup is recorded, stopping asks for confirmation; confirmed, the stop is stored. */
    @Test
    fun stoppingBeforeTheFirstBackupAsksFirst() {
        val destination = cloud()
        start()
        val sheet = PauseBottomSheetDialogFragment.newInstance(destination.id)
        sheet.show(activity.supportFragmentManager, PauseBottomSheetDialogFragment.getTag())
        ShadowLooper.idleMainLooper()

        sheet.requireView().findViewById<View>(R.id.pause_at_all).performClick()
        waitFor("the confirmation") { dialogText() == activity.getString(R.string.first_backup_manual_cancellation_dialog_message) }
        assertEquals(TimeInterval.NONE, offMain { destination.destinationInfo.getBackupInfo().pauseType })
        tapDialogButton(android.R.id.button1)

        waitFor("the stop stored") { offMain { destination.destinationInfo.getBackupInfo().pauseType } == TimeInterval.STOP }
    }

    /**
     * U13: reconnecting a destination whose account was signed out elsewhere (sessions ended, password changed) gets
     * a 401 from the cloud: the re-log-in prompt appears, and its button opens the cloud's log-in.
     */
    @Test
    fun reconnectAfterA401LeadsToTheLogIn() {
        val destination = cloud()
        start()
        servers.cloud.endSessions(login)
        servers.cloud.account(login)!!.password = "changed"

        presenter().onReconnectClick(destination.id)
        waitFor("the re-log-in prompt") { shownDialog()?.dialog?.findViewById<TextView>(android.R.id.message)?.text == activity.getString(R.string.backup_card_unauth_dialog_message_local) }
        tapDialogButton(android.R.id.button1)

        waitFor("the log-in") { visibleFragment(activity.supportFragmentManager, CloudLoginFragment::class.java) != null }
    }

    /** U14: signing out from the card closes the archive session at the cloud and removes the destination's rows. */
    @Test
    fun signOutClosesTheSessionAndRemovesTheDestination() {
        val destination = backedUp()
        start()

        presenter().signOut(destination.id)

        waitFor("the destination removed") { rows("Destinations") == 0 }
        assertEquals(0, rows("Backups"))
        assertTrue(servers.cloud.received.toString(), servers.cloud.received.any { it.method == "DELETE" && it.path.endsWith("/session") })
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
