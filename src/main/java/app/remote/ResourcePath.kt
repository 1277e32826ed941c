/*
 * An ordered chain of EntityIds naming a nested resource, with a link to the path it was extended
 * from. Lookups by kind use the first matching entry, and equality and hashing use only the chain,
 * never the parent.
 */
package app.remote

import app.backup.model3.ItemId
import java.io.Serializable

class ResourcePath(val entityIds: List<EntityId>, val parent: ResourcePath?) : Serializable,
    ItemId {

    val lastEntityType
        get() = entityIds.lastOrNull()?.entityType

    fun getIdOfType(entityType: EntityKind): String? =
        entityIds.find { it.entityType == entityType }?.id

    /**
     * Returns the entry after the first of the given kind: for [A:1, B:2], kind A gives B:2, while
     * B, being last, gives null.
     */
    fun getEntityIdByType(entityType: EntityKind): EntityId? {
        val idIndex = entityIds.indexOfFirst { it.entityType == entityType }
        return if (idIndex < 0) null else entityIds.getOrNull(idIndex + 1)
    }

    fun append(entityId: EntityId) =
        ResourcePath(entityIds + entityId, this)


    /**
     * Paths with equal chains are equal even when their parents differ.
     */
    override fun equals(other: Any?): Boolean =
        this === other ||
                (other is ResourcePath && entityIds == other.entityIds)

    override fun hashCode(): Int =
        entityIds.hashCode()

    override fun toString(): String = entityIds.joinToString(" > ") { it.toString() }
}
