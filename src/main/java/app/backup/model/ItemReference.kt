package app.backup.model

import analysis.ResourceType

/** A reference from a destination item to a resource of the given [ResourceType]. */
class ItemReference(
    val destinationItemId: String,
    val type: ResourceType,
    val id: String,
)
