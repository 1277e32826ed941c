/*
 * Holds one list entry for a backup slice, with optional id, size and date. The entry wraps an
 * AnalysisItem built from the kind and object id. A null id marks the all-backups entry.
 */
package app.slices

import restore.AnalysisItem
import app.backup.model3.ItemId
import app.model.ResourceKind
import app.selection.SelectableItem

class SlicesListItem(val id: Long?, val size: Long?, val date: String?, resourceKind: ResourceKind, backupObjectId: ItemId):
    SelectableItem(restorable = AnalysisItem(backupObjectId, resourceKind)) {

    // A missing id marks the "all backups" entry.
    val allBackups: Boolean

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var slicesListItems: Collection<SlicesListItem>

    init {
        allBackups = id == null
    }

    override fun toString(): String {
        // Only id, size and date are included. The wrapped restorable is left out.
        return "SlicesListItem(id=$id, size=$size, date=$date)"
    }
}
