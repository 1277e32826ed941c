/*
 * Callbacks the presenter drives: setupViews first, then loading, rows, the empty state and
 * errors.
 */
package app.contactdetails

import app.selection.SelectableView
import com.ralrorel.mobile.ui.ErrorHandler

interface ContactDetailsView : ErrorHandler, SelectableView {
    fun showEmpty()

    fun hideLoading()

    fun showContactItems(detailsTypes: List<ContactDetailsItem>)

    fun showLoading()

    fun setupViews()
}
