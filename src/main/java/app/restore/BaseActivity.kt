/*
 * Base activity that keeps screens as fragments registered by tag in the support fragment manager
 * and logs every lifecycle callback under the class's simple name. It also shows one reusable,
 * indeterminate progress dialog tinted with the theme's accent color. Dependencies are injected in
 * attachBaseContext, which runs before onCreate. Subclasses must implement onResultOk, which is
 * called only when request code 0 comes back with RESULT_OK.
 */
package app.restore

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import app.backups.flow.Navigation
import app.util.ViewUtils
import logging.Logger2

abstract class BaseActivity : AppCompatActivity(), PresenterHost {

    private var progressDialog: ProgressDialog? = null
    /**
     * Must be assigned before it is read; reading it earlier, directly or through
     * requireNavigation, throws UninitializedPropertyAccessException.
     */
    lateinit var navigation: Navigation

    protected fun requireNavigation(): Navigation = (navigation)

    // region ScreenNavigator implementation
    override fun removeScreen(tag: String) {
        val screen = findScreen(tag)
        if (screen != null) {
            Logger2.tag(javaClass.simpleName).debug("removePresenter(%s)", tag)
            // commitNow removes the fragment synchronously, so findScreen with the same tag
            // returns null right after this call.
            supportFragmentManager.beginTransaction().remove(screen as Fragment).commitNow()
        }
    }

    /**
     * Returns null when no fragment has this tag; a fragment with this tag that is not a
     * ScreenView makes the cast throw ClassCastException.
     */
    override fun findScreen(tag: String): ScreenView<*>? =
            supportFragmentManager.findFragmentByTag(tag) as ScreenView<*>?

    override fun attachScreen(presenter: ScreenView<*>) {
        val tag = presenter.screenName
        Logger2.tag(javaClass.simpleName).info("putPresenter(%s)", tag)

        // Removing before adding makes an already attached presenter get re-added under its
        // current screenName, so it is not added twice.
        val transaction = supportFragmentManager.beginTransaction()
                .remove(presenter as Fragment)
                .add(presenter, tag)

        if (transaction.isEmpty) {
            transaction.commitNow()
        } else {
            transaction.commit()
        }
    }


    //endregion
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger2.tag(javaClass.simpleName).info("onCreate(" + savedInstanceState + ")")
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Logger2.tag(javaClass.simpleName).info("onRestoreInstanceState(" + savedInstanceState + ")")
    }

    override fun onStart() {
        super.onStart()
        Logger2.tag(javaClass.simpleName).info("onStart()")
    }

    override fun onResume() {
        super.onResume()
        Logger2.tag(javaClass.simpleName).info("onResume()")
    }

    override fun onRestart() {
        super.onRestart()
        Logger2.tag(javaClass.simpleName).info("onRestart()")
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger2.tag(javaClass.simpleName).info(
                "onActivityResult requestCode:" + requestCode
                        + ", resultCode:" + resultCode + ", data:" + data)
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // super has already run, so other request codes and results still get the default
            // dispatch; only code 0 with RESULT_OK reaches onResultOk.
            0 -> if (resultCode == Activity.RESULT_OK) {
                onResultOk()
            }
        }
    }

    fun showProgress(message: String, listener: DialogInterface.OnCancelListener) {
        // Hides any dialog that is showing, then reuses the same instance with a new message and
        // listener.
        dismissProgress()
        var dialog: ProgressDialog? = progressDialog
        if (null == dialog) {
            // Created at most once per activity and reused until onDestroy clears it. Tinting
            // happens after super.onCreate because the progress view only exists once the dialog
            // has built its layout. Either drawable may be null, hence the safe calls.
            dialog = object : ProgressDialog(this) {
                override fun onCreate(savedInstanceState: Bundle?) {
                    super.onCreate(savedInstanceState)
                    val color: Int = ViewUtils.getThemeColor(context, R.attr.colorAccent, 0)
                    val progressBar: ProgressBar = findViewById(android.R.id.progress)
                    progressBar.progressDrawable?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                    progressBar.indeterminateDrawable?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                }
            }
        }
        dialog.setMessage(message)
        dialog.setOnCancelListener(listener)
        // Back cancels the dialog and calls the listener, while touches outside it are ignored.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        dialog.isIndeterminate = true
        progressDialog = dialog
        dialog.show()
    }

    fun dismissProgress() {
        // Only dismisses the dialog; the instance is kept for the next showProgress call.
        if (null != progressDialog) {
            progressDialog?.dismiss()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Logger2.tag(javaClass.simpleName).info("onSaveInstanceState(" + outState + ")")
    }

    override fun onPause() {
        super.onPause()
        Logger2.tag(javaClass.simpleName).info("onPause()")
    }

    override fun onStop() {
        super.onStop()
        Logger2.tag(javaClass.simpleName).info("onStop()")
    }

    override fun onDestroy() {
        // Closes the dialog and drops the reference before the activity is torn down, so it does
        // not outlive the activity's window.
        dismissProgress()
        progressDialog = null
        super.onDestroy()
        Logger2.tag(javaClass.simpleName).info("onDestroy()")
    }

    abstract fun onResultOk()

    protected override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)

        // Injection runs after the base context is attached and before onCreate, so injected
        // fields are set by the time any lifecycle callback runs.
        App.component().inject(this)
    }
}
