package standin

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.ralrorel.mobile.ui.TheMainActivity
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.schedulers.Schedulers
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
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
