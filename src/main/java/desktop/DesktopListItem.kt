/*
 * Wraps a FileNode with precomputed display fields and a flag that decides whether the item can be
 * selected. Equality and hashCode use only the node and that flag.
 */
package desktop

import app.backup.model3.FileNode
import restore.BackupItem
import app.model.ResourceKind
import app.selection.SelectableItem

internal class DesktopListItem(
    val desktopObject: FileNode,
    val isDownloadable: Boolean
) : SelectableItem(restorable = BackupItem(desktopObject.itemId, ResourceKind.Photos)) {
    val id = desktopObject.id
    val name = desktopObject.name
    // at most 5 characters following the first '.' of the name
    val shortName =
        truncate(desktopObject.name.substring(desktopObject.name.indexOf('.') + 1), 5).toString()
    val type = desktopObject.getKind()
    val timestamp = desktopObject.getCreatedTime()

    override fun toString(): String =
        "DesktopListItem(desktopObject=$desktopObject, isDownloadable=$isDownloadable)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DesktopListItem) return false

        if (desktopObject != other.desktopObject) return false
        if (isDownloadable != other.isDownloadable) return false

        return true
    }

    override fun hashCode(): Int {
        var result = desktopObject.hashCode()
        result = 31 * result + if (isDownloadable) 1 else 0
        return result
    }

    /**
     * The presenter sets isDownloadable only for REGULAR nodes, so only those can be selected.
     */
    override fun selectable(): Boolean = isDownloadable
}
