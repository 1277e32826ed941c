/*
 * Callbacks the presenter uses for progress, items, errors and selection.
 */
package desktop

import com.ralrorel.mobile.ui.ErrorHandler
import app.selection.SelectableView

internal interface DesktopListView : ErrorHandler, SelectableView {
    fun showProgress()

    fun hideProgress()

    fun showItems(desktopListItems: List<DesktopListItem>)
}
