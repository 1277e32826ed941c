package restore

import app.backup.model3.ItemId
import app.model.ResourceKind

/**
 * Restores from a destination: the given kinds of one backup, or single backed-up items.
 */
interface RestoreService {
    fun restore(backupId: ItemId, resourceKinds: Set<ResourceKind>, skipDuplicates: Boolean, skipDeleted: Boolean): RestoreReport

    fun restore(ids: Set<ItemId>, skipDuplicates: Boolean, skipDeleted: Boolean): RestoreReport
}
