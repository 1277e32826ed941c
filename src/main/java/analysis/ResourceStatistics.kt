/*
 * Per-type summary of added and deleted counts. StatisticsDataSource fills the added size with
 * bytes not yet uploaded.
 */
package analysis

class ResourceStatistics(
    val resourceType: ResourceType,
    val addedResourceCount: Int,
    val addedResourcesDataSize: Long,
    val deletedResourceCount: Int
)
