/*
 * Screen callbacks the feedback presenter drives: form, progress and waiting states, validation
 * errors, the account email, the image picker, and attachment list edits.
 */
package feedback

import com.ralrorel.mobile.ui.ErrorHandler

interface FeedbackView : ErrorHandler {
    fun showWaiting()

    fun showAccountLoading()

    fun showFeedbackForm()

    fun showInvalidEmail()

    fun openImagePicker()

    fun refreshItems()

    fun showSendComplete()

    fun showItems(items: MutableList<FeedbackItem>)

    fun clearItems()

    fun showEmail(email: String?)

    fun showProgress()

    fun removeItem(addButtonItem: FeedbackItem)

    fun showEmptyTextError()
}
