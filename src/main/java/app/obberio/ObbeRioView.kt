package app.obberio

import com.ralrorel.mobile.ui.ErrorHandler

/**
 * Form callbacks driven by ObbeRioPresenter; request failures reach the view through
 * showError.
 */
interface ObbeRioView : ErrorHandler {
    fun showPasswordEmptyError()
    fun showPasswordMismatchError()
    fun clearPasswordFields()
    fun enableEncryptButton()
    fun disableEncryptButton()
}
