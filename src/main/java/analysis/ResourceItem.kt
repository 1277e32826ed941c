/*
 * Holds one stored resource as its id of type T, a hash and a server item id, with equals,
 * hashCode and toString over all three fields.
 */
package analysis

data class ResourceItem<T>(
    val id: T,
    val hash: Long,
    val serverItemId: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResourceItem<*>) return false

        if (id != other.id) return false
        if (hash != other.hash) return false
        if (serverItemId != other.serverItemId) return false

        return true
    }

    override fun hashCode(): Int {
        // Mixes the three field hashes with multiplier 31, so items that equals treats as the same
        // always hash alike.
        var result = id.hashCode()
        result = 31 * result + hash.hashCode()
        result = 31 * result + (serverItemId.hashCode())
        return result
    }

    override fun toString(): String {
        return "Resource $id (hash: $hash, server id: $serverItemId)"
    }
}
