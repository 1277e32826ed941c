/*
 * The calls the presenter makes on the encrypt screen: field errors, clearing the fields and the
 * button state.
 */
package app.obberio

import com.ralrorel.mobile.ui.ErrorHandler

interface EncryptBackupView : ErrorHandler {
    fun showPasswordEmptyError()
    fun showPasswordMismatchError()
    fun clearPasswordFields()
    fun enableEncryptButton()
    fun disableEncryptButton()
}
