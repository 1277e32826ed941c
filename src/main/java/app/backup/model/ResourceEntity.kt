/*
 * Row for an analyzed resource of a destination; which nullable fields are filled depends on the
 * change state, and uploaded starts false.
 */
package app.backup.model

import analysis.ChangeType
import analysis.ResourceType

class ResourceEntity(
    val id: Long,
    val destinationItemId: String,
    val resourceId: String,
    val type: ResourceType,
    val state: ChangeType,
    val parentPath: String? = null,
    val serverItemId: String? = null,
    val hash: Long? = null,
    val resourceData: String? = null,
    val uploaded: Boolean = false,
)
