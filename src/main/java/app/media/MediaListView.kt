/*
 * Screen contract the presenter drives: progress, the visible rows and notice of a sort change.
 */
package app.media

import com.ralrorel.mobile.ui.ErrorHandler
import app.selection.ItemListView

interface MediaListView : ErrorHandler, ItemListView {

    fun showProgress()

    fun hideProgress()

    fun setItems(items: List<MediaListItem>)

    fun onSortChanged()
}
