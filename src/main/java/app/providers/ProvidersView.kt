/*
 * Screen contract the presenter drives: item list, progress toggling, no-resource-types notice,
 * plus inherited error and selection handling.
 */
package app.providers

import app.restore.ProgressCallbacks
import app.selection.SelectableView
import com.ralrorel.mobile.ui.ErrorHandler

interface ProvidersView : ErrorHandler, SelectableView, ProgressCallbacks {

    fun showItems(items: List<ResourceItem>)

    fun showProgress()

    fun hideProgress()

    fun showNoResourceTypes()
}
