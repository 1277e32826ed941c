/*
 * Screen contract for progress, thread item lists, reloads and content, adding error and selection
 * handling.
 */
package app.messages

import app.selection.SelectionView

interface MessagesView : com.ralrorel.mobile.ui.ErrorHandler, SelectionView {

    fun showProgress()

    fun showMessages(messages: List<ThreadItem>)

    fun reloadMessages()

    fun showContent()
}
