/*
 * View side of the message list: loading state, item delivery, errors, selection.
 */
package app.messages

import com.ralrorel.mobile.ui.ErrorHandler
import app.selection.SelectableView

interface MessagesListView: ErrorHandler, SelectableView {
    fun showLoading()
    fun hideLoading()

    fun appendItems(items: List<MessageItem>)
}
