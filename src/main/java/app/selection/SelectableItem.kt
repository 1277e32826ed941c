package app.selection

import restore.ItemState
import restore.RestorableItem

/**
 * A list row the user can select for a restore. [restorable] is what a restore of the row asks
 * for; the selection flags and the download progress are drawn by the adapters.
 */
open class SelectableItem(val restorable: RestorableItem) {
    /** Set on rows whose item the restore tracker reports as restored (committed). */
    var isDeleted: Boolean = false
    /** How the row's item is scheduled for a restore, null while it is not. */
    var restoreState: ItemState? = null
    var isSelected: Boolean = false
    var isDisabled: Boolean = false
    /** The row's adapter position, -1 while unknown. */
    var position: Int = -1
    var isDownloading: Boolean = false
    /** Downloaded and total bytes, null while unknown. */
    var progress: Pair<Long, Long>? = null

    open fun selectable(): Boolean = true

    val isSelectable: Boolean get() = selectable()

    open fun isExpanded(): Boolean = false

    open fun setExpanded(expanded: Boolean) {}
}
