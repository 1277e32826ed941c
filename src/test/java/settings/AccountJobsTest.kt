package settings

import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.accountprovider.AccountProviderFragment
import app.accounts.SettingsFragment
import app.archive.AppSettings
import app.auth.PasswordAuthSession
import app.details.DetailsFragment
import app.di.Destination
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.TheMainActivity
import com.ralrorel.mobile.ui2.backups.login.cloud.CloudLoginFragment
import com.ralrorel.mobile.ui2.backups.login.cloud.CloudRegisterFragment
import com.ralrorel.mobile.ui2.newappinstallation.NewAppInstallationActivity
import feedback.FeedbackFragment
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import settings.ui.MenuOption
import settings.ui.SettingsItemModel
import standin.CloudStandIn
import standin.StandInServers
import zenvodor.LinkedDestinationsFragment
import standin.visibleFragment
import standin.waitFor

/**
 * Jobs T2, T3, T5, T6, T7, T11 and U14's unlink on their screens in the running app (TheMainActivity with the
 * manifest's App), against the cloud and feedback stand-ins. The cloud account is signed in the way
 * settings' "sign in" does it: the app creates its cloud destination and logs in with the password.
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val servers = StandInServers.start()
    private val login = "t${System.nanoTime()}@example.com"
    private val activity = run {
        servers.cloud.addAccount(CloudStandIn.Account(login, "pw", storageQuota = 4_000_000, storageUsed = 1_000_000, deviceQuota = 3))
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("showOnboarding", false).commit()
        Robolectric.buildActivity(TheMainActivity::class.java).setup().get()
    }

    private fun push(fragment: Fragment): View {
        activity.pushFragment(fragment, null)
        ShadowLooper.idleMainLooper()
        return fragment.requireView()
    }

    private inline fun <reified T : Fragment> shown(): T? = visibleFragment(activity.supportFragmentManager, T::class.java)

    /** Off the main thread, as the app's presenters run it (Room refuses the main thread). */
    private fun <T> background(block: () -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    /** The cloud destination settings' "sign in" creates, signed in with the account's password. */
    private fun signedIn(): Destination {
        val settings = SettingsFragment.newInstance()
        push(settings)
        return background {
            settings.presenter.newDestinationInteractor.discoverCloud(null, true).blockingGet().second.also {
                (it.credentials as PasswordAuthSession).saveSecret(login, "pw".toCharArray())
            }
        }
    }

    private fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return (0 until childCount).map { getChildAt(it) }
    }

    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /** T2: the signed-in account's name and its storage and device quotas come from the cloud. */
    @Test
    fun settingsShowTheAccountAndItsQuotas() {
        signedIn()
        val view = push(SettingsFragment.newInstance())
        val storage = view.findViewById<View>(R.id.storage_quota_progress_frame)
        val devices = view.findViewById<View>(R.id.device_quota_progress_frame)
        waitFor("the quotas") { storage.isShown && devices.isShown }

        assertEquals(login, view.findViewById<TextView>(R.id.account_name).text.toString())
        assertTrue(storage.texts().toString(), storage.texts().any { "MB" in it || "KB" in it })
    }

    /** T2: when the cloud has ended the account's session, settings clear the quotas and say it was signed out. */
    @Test
    fun anEndedSessionShowsTheSignedOutDialog() {
        signedIn()
        servers.cloud.endSessions(login)
        val view = push(SettingsFragment.newInstance())
        val title = activity.getString(R.string.dialog_signed_out_title)
        waitFor("the signed-out dialog") {
            val dialog = ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog
            dialog?.isShowing == true && dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title
        }

        assertFalse(view.findViewById<View>(R.id.storage_quota_progress_frame).isShown)
    }

    /** T2: without an account, settings' "sign in" and "register" open the cloud's log-in and register screens. */
    @Test
    fun settingsSignInAndRegisterOpenTheCloudScreens() {
        val view = push(SettingsFragment.newInstance())

        view.findViewById<View>(R.id.button_sign_in).performClick()
        waitFor("the log-in screen") { shown<CloudLoginFragment>() != null }
        activity.popFragment(null)
        ShadowLooper.idleMainLooper()
        view.findViewById<View>(R.id.button_register).performClick()
        waitFor("the register screen") { shown<CloudRegisterFragment>() != null }
    }

    /** T3: clearing saved passwords (confirmed in the dialog) forgets the destination's archive passwords. */
    @Test
    fun clearingSavedPasswordsForgetsThem() {
        val destination = signedIn()
        background { destination.statistics.putZalvaLixSync("archive-1", "secret") }
        val settings = SettingsFragment.newInstance()
        push(settings)

        settings.presenter.onClick(SettingsItemModel(MenuOption.CLEAR_PASSWORDS))
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the passwords cleared") { background { destination.statistics.getZalvaLixSync("archive-1") } == null }
    }

    /** T5: the linked destinations list the signed-in cloud; its details show the login and the host. */
    @Test
    fun linkedDestinationOpensItsDetails() {
        signedIn()
        val list = LinkedDestinationsFragment.create()
        val rv = push(list).findViewById<RecyclerView>(R.id.res_list)
        waitFor("the destination row") { rv.rows().isNotEmpty() }

        rv.rows().single().findViewById<View>(R.id.root).performClick()
        ShadowLooper.idleMainLooper()
        val details = shown<DetailsFragment>()!!.requireView()
        waitFor("the login") { details.findViewById<TextView>(R.id.login_view).text.isNotEmpty() }

        assertEquals(login, details.findViewById<TextView>(R.id.login_view).text.toString())
        assertEquals(servers.cloud.url, details.findViewById<TextView>(R.id.host_view).text.toString())
    }

    /** U14: unlinking the destination from its details (confirmed) turns continuous backup off: settings show it off. */
    @Test
    fun unlinkingTurnsContinuousBackupOff() {
        signedIn()
        AppSettings(app).isOffline = true // the continuous backup setting
        val rv = push(LinkedDestinationsFragment.create()).findViewById<RecyclerView>(R.id.res_list)
        waitFor("the destination row") { rv.rows().isNotEmpty() }
        rv.rows().single().findViewById<View>(R.id.root).performClick()
        ShadowLooper.idleMainLooper()

        shown<DetailsFragment>()!!.requireView().findViewById<View>(R.id.button_unlink).performClick()
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the unlink") { shown<DetailsFragment>() == null }

        val settings = SettingsFragment.newInstance()
        push(settings)
        val title = activity.getString(R.string.settings_item_continuous_backup_title)
        waitFor("the settings list") { settings.recyclerView.rows().any { title in it.texts() } }
        val continuous = settings.recyclerView.rows().first { title in it.texts() }
        assertFalse(continuous.findViewById<SwitchCompat>(R.id.switch_view).isChecked)
    }

    /** T6: the provider's contact rows come from the cloud's brand; tapping the phone dials it. */
    @Test
    fun providerContactsComeFromTheBrand() {
        val destination = signedIn()
        val rv = push(AccountProviderFragment.newInstance(destination.id)).findViewById<RecyclerView>(R.id.res_list)
        waitFor("the provider rows") { rv.rows().isNotEmpty() }
        assertEquals(
            listOf(listOf("Phone", "+15550100"), listOf("Support", servers.cloud.url + "support")),
            rv.rows().map { it.texts().filter(String::isNotEmpty) }
        )
        shadowOf(app.packageManager).addActivityIfNotPresent(android.content.ComponentName("dialer", "Dial"))
        shadowOf(app.packageManager).addIntentFilterForActivity(
            android.content.ComponentName("dialer", "Dial"),
            android.content.IntentFilter(Intent.ACTION_VIEW).apply {
                addDataScheme("tel"); addCategory(Intent.CATEGORY_BROWSABLE); addCategory(Intent.CATEGORY_DEFAULT)
            }
        )

        rv.rows().first().findViewById<View>(R.id.root).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals("tel:+15550100", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
    }

    /** T7: the feedback and the app's logs arrive at the feedback server; the success dialog follows. */
    @Test
    fun feedbackArrivesWithTheLogs() {
        val fragment = FeedbackFragment.newInstance(FeedbackFragment.FeedbackType.SETTINGS_FEEDBACK)
        val view = push(fragment)
        view.findViewById<EditText>(R.id.feedback_email).setText("me@example.com")
        view.findViewById<EditText>(R.id.feedback_text).setText("Backups are slow")
        val before = servers.feedback.reports.keys.toSet()

        fragment.onMenuItemSelected(RoboMenuItem(R.id.action_send))
        waitFor("the report") { servers.feedback.reports.values.any { it.id !in before && it.committed } }

        val report = servers.feedback.reports.values.first { it.id !in before }
        assertTrue(report.entity["details"].asString.startsWith("Backups are slow"))
        assertTrue(report.entity["details"].asString.endsWith("me@example.com"))
        assertTrue(report.attachments.keys.toString(), "device-info.txt" in report.attachments.keys)
        assertTrue(report.attachments.keys.toString(), report.attachments.keys.any { it.endsWith(".log.zip") })
    }

    /** T7: an empty message is refused: nothing is sent and the form stays open. */
    @Test
    fun anEmptyFeedbackIsNotSent() {
        val fragment = FeedbackFragment.newInstance(FeedbackFragment.FeedbackType.SETTINGS_FEEDBACK)
        val view = push(fragment)
        view.findViewById<EditText>(R.id.feedback_email).setText("me@example.com")
        val before = servers.feedback.reports.size

        fragment.onMenuItemSelected(RoboMenuItem(R.id.action_send))
        ShadowLooper.idleMainLooper()

        assertTrue(view.findViewById<EditText>(R.id.feedback_text).isEnabled)
        Thread.sleep(200)
        assertEquals(before, servers.feedback.reports.size)
    }

    /** T11: the new-app prompt shows the signed-in account and its download opens the store. */
    @Test
    fun newAppPromptShowsTheAccountAndOpensTheStore() {
        signedIn()
        shadowOf(app.packageManager).addActivityIfNotPresent(android.content.ComponentName("market", "Store"))
        shadowOf(app.packageManager).addIntentFilterForActivity(
            android.content.ComponentName("market", "Store"),
            android.content.IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("market"); addCategory(Intent.CATEGORY_DEFAULT) }
        )
        val prompt = Robolectric.buildActivity(NewAppInstallationActivity::class.java).setup().get()
        val name = prompt.findViewById<TextView>(R.id.account_name)
        waitFor("the account name") { name.text.toString() == login }

        prompt.findViewById<View>(R.id.download_new_version_button).performClick()
        val store = shadowOf(app).nextStartedActivity
        assertEquals("market://details?id=", store.dataString)
    }
}
