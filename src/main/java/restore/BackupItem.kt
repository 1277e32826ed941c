package restore

import app.backup.model3.ItemId
import app.model.ResourceKind

/**
 * A single backed-up item (a contact, a photo, a thread ...) to be restored.
 */
data class BackupItem(val itemId: ItemId, private val kind: ResourceKind) : RestorableItem {
    override fun kind() = kind
}
