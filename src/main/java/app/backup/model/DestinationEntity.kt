/*
 * Describes a backup destination by id, archive id, type, origin and optional metadata, and
 * compares all five fields for equality.
 */
package app.backup.model

import app.di.DestinationType
import metadata.Params

class DestinationEntity(
    val id: String,
    val archiveId: String,
    val type: DestinationType,
    val origin: String,
    val meta: Params?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DestinationEntity) return false

        if (id != other.id) return false
        if (archiveId != other.archiveId) return false
        if (type != other.type) return false
        if (origin != other.origin) return false
        // Params does not override equals, so the metadata matches only when both sides are the
        // same Params instance or both are null.
        if (meta != other.meta) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + archiveId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + origin.hashCode()
        // A null meta adds 0 to the hash.
        result = 31 * result + (meta?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DestinationEntity(id=$id, archiveId=$archiveId, type=$type, origin=$origin, meta=$meta)"
    }
}
