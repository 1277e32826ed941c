/*
 * Wraps a MediaItem as a selectable row that is registered for restore as a Photos resource under
 * its itemId. Display and sort fields are copied from the item, with fallbacks when values are
 * missing.
 */
package app.media

import android.view.View
import com.ralrorel.mobile.domain.restore.RestorableRepositoryObject
import app.backup.model3.MediaItem
import app.media.common.SortOption
import app.model.ResourceKind
import app.selection.SelectableItem
import java.net.URI

class MediaListItem(val media: MediaItem) : SelectableItem(restorable = RestorableRepositoryObject(media.itemId, ResourceKind.Photos)) {

    val id: String = media.id
    /**
     * Falls back to id when mimeType is null; name and sortKey simply mirror title and size.
     */
    val title: String = media.mimeType ?: media.id
    val name = title
    val subtitle: String = media.fileName ?: ""
    val size: Long = media.fileSize ?: 0
    val sortKey: Long = size
    val uri: URI? = media.thumbnailUri
    val thumbnailUri = media.contentUri
    val kind = media.mediaKind
    val date: Long = media.dateTaken ?: 0
    val view: View? = null

    var selectedId: Long? = null
    var filterType: SortOption? = null
    var isSelectionMode = false

    /**
     * True only after both selectedId and filterType have been set.
     */
    val isReady: Boolean
        get() = selectedId != null && filterType != null
}
