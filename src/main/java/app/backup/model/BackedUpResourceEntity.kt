/*
 * Records a resource that has reached the server for a destination: its resource id, type, content
 * hash and server-side item id, with value equality and hashing over all five fields.
 */
package app.backup.model

import analysis.ResourceType

class BackedUpResourceEntity(
    val destinationItemId: String,
    val id: String,
    val type: ResourceType,
    val hash: Long,
    val serverItemId: String,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BackedUpResourceEntity) return false

        if (destinationItemId != other.destinationItemId) return false
        if (id != other.id) return false
        if (type != other.type) return false
        if (hash != other.hash) return false
        if (serverItemId != other.serverItemId) return false

        return true
    }

    /**
     * Combines the fields in declaration order with the multiplier 31, using the same fields that
     * equals checks, so equal objects hash alike.
     */
    override fun hashCode(): Int {
        var result = destinationItemId.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + hash.hashCode()
        result = 31 * result + serverItemId.hashCode()
        return result
    }

    override fun toString(): String {
        return "BackedUpResourceEntity(destinationItemId=$destinationItemId, id=$id, type=$type, hash=$hash, serverItemId=$serverItemId)"
    }
}
