/*
 * Holds a destination item id and a set of resource kinds as a read-only value whose equality and
 * hash use both.
 */
package app.archive

import app.model.ResourceKind

class ResourcesToBackupInfo(
    private val destinationItemId: String,
    private val desiredResources: Set<ResourceKind>,
)
{
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResourcesToBackupInfo) return false

        if (destinationItemId != other.destinationItemId) return false
        if (desiredResources != other.desiredResources) return false

        return true
    }

    override fun hashCode(): Int {
        var result = destinationItemId.hashCode()
        // A set's hash is the sum of its element hashes, so equal sets hash alike whatever their
        // iteration order.
        result = 31 * result + desiredResources.hashCode()
        return result
    }

    override fun toString(): String {
        return "ResourcesToBackupInfo(destinationItemId=$destinationItemId, desiredResources=$desiredResources)"
    }
}
