/*
 * View contract for the media viewer: error handling, item selection, item display and progress
 * toggling.
 */
package app.mediaviewer

import app.media.MediaListItem
import app.selection.SelectableItemsView
import com.ralrorel.mobile.ui.ErrorHandler

interface MediaViewerView : ErrorHandler, SelectableItemsView {
    fun showEmptyState()
    /**
     * position is -1 when the current item is not in items.
     */
    fun showItemsAt(items: List<MediaListItem>, position: Int)
    fun hideProgress()
    fun showProgress()
}
