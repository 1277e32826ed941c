/*
 * Holds totals for one destination and resource type: the size of the added data and how much of
 * it has been uploaded, with value equality over all four fields.
 */
package app.backup.model

import analysis.ResourceType

class AnalyzedResourceStatisticsEntity(
    val destinationItemId: String,
    val type: ResourceType,
    val addedItemsDataSize: Long,
    var addedItemsDataUploadedSize: Long,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnalyzedResourceStatisticsEntity) return false

        if (destinationItemId != other.destinationItemId) return false
        if (type != other.type) return false
        if (addedItemsDataSize != other.addedItemsDataSize) return false
        if (addedItemsDataUploadedSize != other.addedItemsDataUploadedSize) return false

        return true
    }

    /**
     * The mutable uploaded size is part of the hash, so changing it while the object is in a
     * HashSet or is a HashMap key leaves it unreachable there.
     */
    override fun hashCode(): Int {
        var result = destinationItemId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + addedItemsDataSize.hashCode()
        result = 31 * result + addedItemsDataUploadedSize.hashCode()
        return result
    }

    override fun toString(): String {
        return "AnalyzedResourceStatisticsEntity(destinationItemId=${destinationItemId}, type=${type}, addedItemsDataSize=${addedItemsDataSize}, addedItemsDataUploadedSize=${addedItemsDataUploadedSize})"
    }
}
