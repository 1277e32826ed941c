package com.ralrorel.mobile.ui2.backups

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.login.LoginScreen
import app.backups.permissions.PermissionsFragment
import app.qrscanner.LocalLoginGuideFragment
import app.zalvalix.MigrationEnterPasswordFragment
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.domain.storage.storedRows
import com.ralrorel.mobile.ui.TheMainActivity
import com.ralrorel.mobile.ui2.backups.choose.ChooseDestinationFragment
import com.ralrorel.mobile.ui2.backups.login.cloud.CloudLoginFragment
import com.ralrorel.mobile.ui2.backups.login.cloud.CloudRegisterFragment
import com.ralrorel.mobile.ui2.backups.login.cloud.CloudResetPasswordFragment
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.StandInApp
import standin.StandInServers
import standin.desktop.DesktopStandIn
import standin.chooseRow
import standin.findShownText
import standin.openTheScanner
import standin.scanTheComputersCode
import standin.visibleFragment

/**
 * Setting up a destination from the Backups tab (jobs U1-U4) as the user does it: the choose
 * screen, the cloud log-in, register and reset screens against the cloud stand-in, and pairing
 * with the desktop stand-in from its QR code (the camera's decoded text goes to the scanner's
 * callback).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class DestinationSetUpJobsTest {
    private lateinit var servers: StandInServers
    private lateinit var controller: ActivityController<TheMainActivity>
    private lateinit var activity: TheMainActivity

    @Before
    fun setUp() {
        // Io work runs at once off the main thread (Room refuses it); main-thread work waits on the looper, as on
        // a phone (idle() runs it).
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { r -> thread { r.run() }.join() } }
        servers = StandInServers.start()
        controller = Robolectric.buildActivity(TheMainActivity::class.java).setup()
        activity = controller.get()
        activity.supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, ChooseDestinationFragment.newInstance(LoginScreen.BACKUPS_LIST_EMPTY, false))
            .commitNow()
        idle()
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private inline fun <reified T : Fragment> shown(): T? = visibleFragment(activity.supportFragmentManager, T::class.java)

    private fun <T> waitFor(find: () -> T?): T {
        for (i in 0 until 100) { find()?.let { return it }; Thread.sleep(100); idle() }
        return find()!!
    }

    private fun waitForDialog(): AlertDialog = waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }

    private fun Fragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)
    private fun Fragment.tap(id: Int) { requireView().findViewById<View>(id).performClick(); idle() }

    /** The user sends the app away and comes back, then the scanner's ten seconds pass. */
    private fun leaveAndComeBackPastTheScansTime() {
        controller.pause().stop()
        controller.start().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
    }

    private fun openCloudLogIn(): CloudLoginFragment {
        activity.chooseRow(R.string.destination_type_cloud_name)
        return shown<CloudLoginFragment>()!!
    }

    @Test
    fun choosingTheCloudCreatesItsDestinationAndOpensTheLogIn() {
        openCloudLogIn()
        assertEquals(1, storedRows(activity, "Destinations"))
    }

    @Test
    fun choosingTheComputerOpensThePairingGuide() {
        activity.chooseRow(R.string.destination_type_local_pc_name)
        assertNotNull(shown<LocalLoginGuideFragment>())
    }

    @Test
    fun logInWithTheAccountsPasswordLeavesTheLogInScreen() {
        val login = openCloudLogIn()
        login.type(R.id.email, StandInServers.DEFAULT_LOGIN)
        login.tap(R.id.button_sign_in)
        // E-mail first: the account asks for its password.
        assertEquals(View.VISIBLE, login.requireView().findViewById<View>(R.id.password_layout).visibility)
        login.type(R.id.password, StandInServers.DEFAULT_PASSWORD)
        login.tap(R.id.button_sign_in)

        assertTrue(servers.cloud.received.any { it.path == "/api/idp/v1/token" })
        // Logged in, the app looks for a previous installation's backup (U9); without one it goes on to the plan.
        val search = waitFor { shown<MigrationEnterPasswordFragment>() }
        search.tap(R.id.migration_negative_button)
        assertNotNull(waitFor { shown<PermissionsFragment>() })
        assertEquals(null, shown<CloudLoginFragment>())
    }

    /**
     * U2: a wrong password shows the wrong-credentials dialog with its Forgot button; after OK the right password
     * logs in, and no "not signed in" line is left on screen.
     */
    @Test
    fun aWrongPasswordShowsTheWrongCredentialsDialog() {
        val login = openCloudLogIn()
        login.type(R.id.email, StandInServers.DEFAULT_LOGIN)
        login.tap(R.id.button_sign_in)
        login.type(R.id.password, "not the password")
        login.tap(R.id.button_sign_in)

        val dialog = waitForDialog()
        assertEquals(activity.getString(R.string.dialog_wrong_credentials_cloud_account_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(activity.getString(R.string.button_wrong_credentials_cloud_account_forgot_caption), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        login.type(R.id.password, StandInServers.DEFAULT_PASSWORD)
        login.tap(R.id.button_sign_in)

        waitFor { shown<MigrationEnterPasswordFragment>() }
        assertNull(findShownText(activity.window.decorView, activity.getString(R.string.unauthorized_exception)))
    }

    @Test
    fun registerSendsTheNewAccountToTheAccountService() {
        openCloudLogIn().tap(R.id.button_create_account)
        val register = shown<CloudRegisterFragment>()!!
        val email = "new-${System.nanoTime()}@example.com"
        register.type(R.id.email, email)
        register.type(R.id.password, "a long password")
        register.tap(R.id.button_register)

        assertNotNull(waitFor { servers.cloud.account(email) })
    }

    /**
     * U3: Forgot, shown with the password field, opens the reset screen; an unknown e-mail gets the "doesn't
     * exist" answer, a known one reaches the account service.
     */
    @Test
    fun forgotOpensTheResetScreen() {
        val login = openCloudLogIn()
        login.type(R.id.email, StandInServers.DEFAULT_LOGIN)
        login.tap(R.id.button_sign_in)
        assertTrue(login.requireView().findViewById<View>(R.id.button_forgot).isShown)
        login.tap(R.id.button_forgot)
        val reset = shown<CloudResetPasswordFragment>()!!
        reset.type(R.id.email, "nobody@example.com")
        reset.tap(R.id.button_recover)

        val unknown = waitForDialog()
        assertNotNull(findShownText(unknown.window!!.decorView, activity.getString(R.string.dialog_reset_cloud_account_doesnt_exists)))
        unknown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        reset.type(R.id.email, StandInServers.DEFAULT_LOGIN)
        reset.tap(R.id.button_recover)

        assertTrue(waitFor { StandInServers.DEFAULT_LOGIN.takeIf { it in servers.cloud.passwordResets } } != null)
    }

    @Test
    fun theScannerScansAgainWhenTheUserComesBackToIt() {
        activity.openTheScanner()
        leaveAndComeBackPastTheScansTime()

        // Back on the scanner with no code in front of the camera, the scan ran its ten seconds and asks to retry.
        assertNotNull(findShownText(waitForDialog().window!!.decorView, activity.getString(R.string.scan_qr_code_retry_title)))
    }

    @Test
    fun scanningTheComputersCodePairsWithIt() {
        val desktop = DesktopStandIn().start()
        try {
            activity.scanTheComputersCode(desktop)

            assertEquals(1, storedRows(activity, "Destinations"))
            // The app logged in to the computer with the code's user, over the certificate the code pins.
            assertEquals(1, desktop.tokens.size)
            // Sent away and back (the next step's question shown), the scanner that read the code doesn't ask to scan again.
            leaveAndComeBackPastTheScansTime()
            val retry = activity.getString(R.string.scan_qr_code_retry_title)
            assertNull(ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && findShownText(it.window!!.decorView, retry) != null })
        } finally {
            desktop.stop()
        }
    }
}
