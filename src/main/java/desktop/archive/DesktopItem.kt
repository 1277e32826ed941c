/*
 * Provides the shared base for file and folder entries. It copies entity fields at construction
 * and maps the type string to a kind. Its key combines archive, backup, parent and entry ids.
 */
package desktop.archive

import app.backup.model3.FileNode
import app.backup.model3.FileNode.FileKind
import com.ralrorel.mobile.domain.desktop.entity.DesktopFileEntity

internal open class DesktopItem(entity: DesktopFileEntity, val archiveId: String, val backupId: String, private val parentId: String) : FileNode {
    final override val id = entity.id
    final override val name = entity.name
    private val type = mapType(entity)
    private val size = entity.size
    /**
     * The entity's last-change time is stored here and reported as the created time, and it is 0
     * when unparseable.
     */
    private val lastChange = parseDate(entity.lastChange)
    /**
     * The key includes the parent id, so the same entry id under different parents gives distinct
     * keys.
     */
    private val objectKey = ObjectId(archiveId, backupId, parentId, id)

    override val itemId: ObjectId get() = objectKey

    final override fun getKind(): FileKind = type

    final override fun getSize(): Long = size

    final override fun getCreatedTime(): Long = lastChange
}
