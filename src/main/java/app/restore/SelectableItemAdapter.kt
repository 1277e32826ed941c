/*
 * A RecyclerView adapter base for selectable items. An item counts as selected if its own flag is
 * set or the shared SelectedItemsHolder reports it. The same rule is applied on full binds and on
 * single-row refreshes. Subclasses implement bindItemView and can call bindProgressState to show
 * the selection frame and download progress.
 */
package app.restore

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.pagination.DetailsModel
import app.selection.SelectableItem
import app.selection.SelectedItemsHolder

abstract class SelectableItemAdapter<E: SelectableItem>(
        context: Context,
        private val selectedItemsHolder: SelectedItemsHolder,
        adapterCallback: ((ItemClickType, E) -> Unit)?
) : TransitionItemAdapter<DetailsModel, E, RecyclerView.ViewHolder>(context, adapterCallback) {

    /**
     * Scales the progress to a fixed 3600 steps. For example, value 50 of total 200 gives 0.25 ×
     * 3600 = 900.
     */
    private fun updateProgress(progressBar: ProgressBar, value: Long?, total: Long?): Int {
        return if (value != null && total != null) {
            progressBar.isIndeterminate = false
            val progress = Math.round(value.toFloat() / total * 3600)
            progressBar.max = 3600
            progressBar.progress = progress
            3600
        } else {
            // If either value or total is null, there is no ratio, so the bar spins instead.
            progressBar.isIndeterminate = true
            -1
        }
    }

    val isSelectionActive: Boolean get() = selectedItemsHolder.hasSelection()

    abstract fun bindItemView(item: SelectableItem, isSelected: Boolean, holder: RecyclerView.ViewHolder)

    /**
     * The item flag and the holder are combined with OR, so either one marks the row as selected.
     */
    protected open fun onBindItem(holder: RecyclerView.ViewHolder, item: E, pos: Int) =
        bindItemView(item, item.isSelected || selectedItemsHolder.isItemSelected(item), holder)

    fun refreshItem(item: E) {
        // A position of -1 falls back to searching the items. If that also finds nothing, no
        // rebind happens.
        val position = if (item.position == -1) differ.indexOf(item) else item.position
        if (position >= 0) {
            val isSelected = item.isSelected || selectedItemsHolder.isItemSelected(item)
            // Only rows currently on screen have a view holder. Other rows pick up the new state
            // when they are bound normally.
            this.recyclerView?.findViewHolderForAdapterPosition(position)?.let {
                bindItemView(item, isSelected, it)
            }
        }
    }

    protected fun bindProgressState(item: SelectableItem, isSelected: Boolean,
                                    holder: DownloadViewHolder) {
        if (isSelected) holder.selectedFrame?.visibility = View.VISIBLE
        else holder.selectedFrame?.visibility = View.GONE

        holder.downloadingProgressFrame?.let {
            if (item.isDownloading){
                it.visibility = View.VISIBLE
                // The cast throws if the view is not a ProgressBar. Nothing happens when the frame
                // is null.
                updateProgress(holder.downloadingProgress as ProgressBar,
                    item.progress?.first, item.progress?.second)
            } else {
                it.visibility = View.GONE
            }
        }
    }
}
