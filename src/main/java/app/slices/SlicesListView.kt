/*
 * View contract for the slices screen: loading state, the slice list, restore selection and delete
 * confirmation, plus inherited error, selection and progress callbacks.
 */
package app.slices

import com.ralrorel.mobile.ui.ErrorHandler
import app.selection.SelectionView
import app.restore.ProgressCallbacks

interface SlicesListView : ErrorHandler, SelectionView, ProgressCallbacks {
	fun showLoading()
	fun hideLoading()

	fun showSlices(slices: List<SlicesListItem>)

	fun showRestoreSelection()

	fun showDeleteSliceConfirmation(id: Long?, size: Long?, date: String?)
}
