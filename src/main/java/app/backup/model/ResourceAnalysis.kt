package app.backup.model

import analysis.ResourceType

/**
 * Names the resource types already analyzed for one destination item.
 */
class ResourceAnalysis(
    val destinationItemId: String,
    /** Set of the [ResourceType] that are analyzed for the destination item */
    val analyzedResources: Set<ResourceType>,
)
