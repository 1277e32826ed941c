/*
 * EditText shortcuts that delegate keyboard hiding and showing to KeyboardUtils2.
 */
package app.ui

import android.widget.EditText

fun EditText.clearFocusAndHide() {
    clearFocus()
    KeyboardUtils2.hideKeyboard(context, this)
}

fun EditText.showKeyboard() {
    KeyboardUtils2.showKeyboardDelayed(context, this)
}
