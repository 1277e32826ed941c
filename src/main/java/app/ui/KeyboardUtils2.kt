/*
 * Hides the soft keyboard for one EditText or for every EditText in a view tree, and shows it for
 * an EditText on a later pass of the calling thread's message loop.
 */
package app.ui

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyboardUtils2 {
    // Walks the view tree and hides the keyboard for every EditText found
    private fun hideKeyboardInGroup(inputMethodManager: Any?, viewGroup: ViewGroup) {
        (viewGroup.childCount - 1 downTo 0)
                .asSequence()
                .map { viewGroup.getChildAt(it) }
                .forEach { v ->
                    if (v is ViewGroup)
                        // Groups are searched depth-first with children from last to first; the
                        // manager is cast only when an EditText is reached.
                        hideKeyboardInGroup(inputMethodManager, v)
                    else
                        if (v is EditText)
                            (inputMethodManager as InputMethodManager).hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
    }

    private fun showKeyboardNow(context: Context, input: EditText) {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(context: Context?, view: View?) {
        // A null context or view, or a view that is neither a ViewGroup nor an EditText, leaves
        // the keyboard as it is.
        if (context == null || view == null)
            return

        if (view is ViewGroup)
            hideKeyboardInGroup(context.getSystemService(Context.INPUT_METHOD_SERVICE), view)
        else if (view is EditText) {
            val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED.
            manager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    fun showKeyboardDelayed(context: Context, input: EditText) {
        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one; posting defers showSoftInput until the current message finishes.
        Handler().post { showKeyboardNow(context, input) }
    }
}
