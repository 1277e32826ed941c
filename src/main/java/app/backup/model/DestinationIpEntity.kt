/*
 * Associates an IP address string with a destination item id; two instances are equal when both
 * fields match, and hashCode mixes the two with the multiplier 31.
 */
package app.backup.model

class DestinationIpEntity(
    val destinationItemId: String,
    val ip: String,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DestinationIpEntity) return false
        if (destinationItemId != other.destinationItemId) return false
        if (ip != other.ip) return false
        return true
    }

    override fun hashCode(): Int {
        var result = destinationItemId.hashCode()
        result = 31 * result + ip.hashCode()
        return result
    }

    override fun toString(): String = "DestinationIpEntity(destinationItemId=$destinationItemId, ip=$ip)"
}
