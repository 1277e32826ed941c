/*
 * Extension on BackupInfo that reports whether any desired resource kind is missing from the
 * backed-up set, and logs both sets when one is.
 */
package app.backup.control

import app.archive.BackupInfo
import logging.Logger2
import app.model.ResourceKind

/**
 * @return true if some resources are not backed up, false otherwise.
 */
fun BackupInfo.hasUnbackedResources(): Boolean {
    val backedUp: Set<ResourceKind?>? =
        ResourceKind.fromInt(this.backedUpResources)
    val requested: Set<ResourceKind?>? =
        ResourceKind.fromInt(this.desiredResources)
    // For example, desired {Photos, Contacts} with backed-up {Photos} gives true, while an empty
    // desired set gives false.
    val hasUnbackedResources = !backedUp!!.containsAll(requested!!)
    if (hasUnbackedResources) {
        Logger2.debug(
            """Some resources are not backed up for $id: requested $requested, but has $backedUp"""
        )
    }
    return hasUnbackedResources
}
