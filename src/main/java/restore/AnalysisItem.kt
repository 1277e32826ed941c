package restore

import app.backup.model3.ItemId
import app.model.ResourceKind

/**
 * A resource kind of a backup, to be restored as a whole.
 */
data class AnalysisItem(val itemId: ItemId, val resourceKind: ResourceKind) : RestorableItem {
    override fun kind(): ResourceKind = resourceKind

    /** The same backup's item of another kind (Photos bring Videos along). */
    fun withKind(kind: ResourceKind) = copy(resourceKind = kind)
}
