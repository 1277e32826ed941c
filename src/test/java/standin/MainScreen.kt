package standin

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.backups.permissions.PermissionsFragment
import app.zalvalix.MigrationEnterPasswordFragment
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.TheMainActivity
import com.ralrorel.mobile.ui2.backups.login.cloud.CloudLoginFragment
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.schedulers.Schedulers
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Starts TheMainActivity as Android does and waits for the first screen. On a phone, what background threads hand
 * to the main thread during the launch runs after the window is shown; Robolectric's controller idles the main
 * looper between create, start and resume, before the views are attached, and the first screen the main presenter
 * picks on the database thread would then find no visible tab to go into. So the main thread's Rx deliveries are
 * held until the activity is shown, then handed on.
 */
fun startMainActivity(): TheMainActivity {
    val main = Handler(Looper.getMainLooper())
    val held = mutableListOf<Runnable>()
    var shown = false
    val launchOrder = Schedulers.from { r -> synchronized(held) { if (shown) main.post(r) else held += r } }
    RxAndroidPlugins.setMainThreadSchedulerHandler { launchOrder }
    val activity = try {
        Robolectric.buildActivity(TheMainActivity::class.java).setup().get()
    } finally {
        RxAndroidPlugins.reset()
        synchronized(held) {
            shown = true
            held.forEach { main.post(it) }
        }
    }
    // The main presenter picks the first screen on the database thread: wait for it as a user would.
    for (i in 0 until 200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (activity.getTopFragment() != null) break
        Thread.sleep(100)
    }
    return activity
}

/** The visible fragment of [type] in [fm] or in the fragments below it. */
fun <T : Fragment> visibleFragment(fm: FragmentManager, type: Class<T>): T? =
    fm.fragments.firstNotNullOfOrNull { if (type.isInstance(it) && it.isVisible) type.cast(it) else visibleFragment(it.childFragmentManager, type) }

/** Runs the main looper until [done], for at most [seconds] (then fails, naming [what]). */
fun waitFor(what: String, seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/**
 * Finishes the activity and takes its window away, as Android does once it is destroyed: a layout pass that a
 * background thread's late delivery starts then can't run into the next test's start (where Robolectric's
 * application is not set yet).
 */
fun TheMainActivity.close() {
    finish()
    if (window.decorView.isAttachedToWindow) windowManager.removeViewImmediate(window.decorView)
}

/** The shown text view reading [text] in [view] or below it. */
fun findShownText(view: View, text: String): View? = when {
    view is TextView && view.text.toString() == text && view.isShown -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findShownText(view.getChildAt(it), text) }
    else -> null
}

/** The texts of the shown text views in [view] or below it. */
fun shownTexts(view: View): List<String> = when {
    view is TextView && view.isShown -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** [waitFor], failing with what the screen shows. */
fun TheMainActivity.waitOnScreen(what: String, seconds: Int = 10, done: () -> Boolean) = try {
    waitFor(what, seconds, done)
} catch (e: IllegalStateException) {
    throw AssertionError("${e.message}; shown ${shownTexts(window.decorView)}, top ${getTopFragment()}")
}

/** Waits until a view showing [text] is on screen, then taps the clickable view holding it, as a user does. */
fun TheMainActivity.tap(text: String, seconds: Int = 10) {
    var view: View? = null
    waitOnScreen("'$text' shown", seconds) { findShownText(window.decorView, text).also { view = it } != null }
    generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The shown first line reading [text] of a list's row in [view] or below it (not a section's header). */
private fun findRowReading(view: View, text: String): View? = when {
    view is TextView && view.id == R.id.first_line && view.isShown && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRowReading(view.getChildAt(it), text) }
    else -> null
}

/** Waits until the choose screen lists the row whose first line is [name], then taps it. */
fun TheMainActivity.chooseRow(name: Int) {
    var row: View? = null
    waitOnScreen("the row '${getString(name)}'") { findRowReading(window.decorView, getString(name)).also { row = it } != null }
    generateSequence(row) { it.parent as? View }.first { it.id == R.id.root }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The visible fragment of [type], once it shows. */
fun <T : Fragment> TheMainActivity.shown(type: Class<T>, seconds: Int = 10): T {
    waitOnScreen("${type.simpleName} shown", seconds) { visibleFragment(supportFragmentManager, type) != null }
    return visibleFragment(supportFragmentManager, type)!!
}

/**
 * Taps the plan's button, again only if the plan is still there after three seconds (a tap while the plan screen checks
 * the archive's password is ignored); the main looper runs meanwhile, as a phone's does, so a tap taken isn't repeated.
 */
fun TheMainActivity.allowThePlan() {
    val plan = shown(PermissionsFragment::class.java)
    waitFor("the plan accepted", 30) {
        plan.view?.findViewById<View>(R.id.btn_allow)?.takeIf { plan.isVisible }?.performClick()
        val end = System.currentTimeMillis() + 3000
        while (plan.isVisible && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        !plan.isVisible
    }
}

/**
 * Starts the first backup as the user does from the Backups tab's empty card: "Back up now", the cloud account [login]
 * the app is logged in to, no backup of a previous installation, the plan allowed.
 */
fun TheMainActivity.startTheFirstBackup(login: String) {
    tap(getString(R.string.card_action_button_backup))
    tap(login)
    startANewBackup()
}

/** The cloud's log-in screen as the user fills it: the e-mail first, then the password the account asks for. */
fun TheMainActivity.logInOnTheCloudScreen(email: String, password: String) {
    val login = shown(CloudLoginFragment::class.java).requireView()
    login.findViewById<EditText>(R.id.email).setText(email)
    login.findViewById<View>(R.id.button_sign_in).performClick()
    waitOnScreen("the password asked") { login.findViewById<View>(R.id.password_layout).isShown }
    login.findViewById<EditText>(R.id.password).setText(password)
    login.findViewById<View>(R.id.button_sign_in).performClick()
}

/** Signs out as the user does from the Settings tab's menu: "Sign out", confirmed in its dialog. */
fun TheMainActivity.signOutFromTheSettingsTab() {
    tap(getString(R.string.fragment_settings_title))
    waitOnScreen("the menu's Sign out") { shadowOf(this).optionsMenu?.findItem(R.id.action_sign_out)?.isVisible == true }
    val before = ShadowDialog.getShownDialogs().toSet()
    shadowOf(this).clickMenuItem(R.id.action_sign_out)
    var confirm: View? = null
    waitOnScreen("the sign-out dialog") {
        confirm = ShadowDialog.getShownDialogs().firstNotNullOfOrNull { d -> d.takeIf { it !in before && it.isShowing }?.findViewById<View>(android.R.id.button1)?.takeIf { it.isShown } }
        confirm != null
    }
    confirm!!.performClick()
}

/** The cloud holds no earlier backup of this phone: "New backup", then the plan allowed. */
fun TheMainActivity.startANewBackup() {
    shown(MigrationEnterPasswordFragment::class.java).requireView().findViewById<View>(R.id.migration_negative_button).performClick()
    allowThePlan()
}

/** The first backup ([startTheFirstBackup]), once the card shows it done. */
fun TheMainActivity.backUpFirstTime(login: String) {
    startTheFirstBackup(login)
    waitForTheCardDone()
}

/** Waits until the Backups card shows its last backup and "Back up now". */
fun TheMainActivity.waitForTheCardDone() = waitOnScreen("the card showing the backup done", 60) {
    findShownText(window.decorView, getString(R.string.backup_card_last_upload_caption)) != null &&
        findShownText(window.decorView, getString(R.string.card_action_button_backup)) != null
}
