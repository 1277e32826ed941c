/*
 * Display contract the contacts presenter drives: item list, progress, title and errors.
 */
package app.contacts

import com.ralrorel.mobile.ui.ErrorHandler
import app.selection.SelectionView

interface ContactsView: SelectionView, ErrorHandler {
    fun showItems(items: List<ContactItem>)
    fun showProgress()
    fun hideProgress()
    fun showTitle()
}
