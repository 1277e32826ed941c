/*
 * Identifies one entity by a string id plus its EntityKind; equality and the 31-based hash both
 * use the two fields, so matching pairs act as one map key.
 */
package app.remote

import java.io.Serializable

class EntityId(val id: String, val entityType: EntityKind) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EntityId) return false

        if (id != other.id) return false
        if (entityType != other.entityType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + entityType.hashCode()
        return result
    }

    override fun toString(): String = "$entityType - $id"
}
