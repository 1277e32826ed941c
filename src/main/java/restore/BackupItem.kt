package restore

import app.backup.model3.ItemId

/**
 * A single backed-up item (a contact, a photo, a thread ...) to be restored.
 */
data class BackupItem(val itemId: ItemId)
