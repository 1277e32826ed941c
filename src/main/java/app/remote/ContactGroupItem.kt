/*
 * Wraps a remote contact group entity as a RemoteItem, with empty metadata when absent and a fixed
 * version of zero.
 */
package app.remote

import com.ralrorel.mobile.domain.wrm.entity.ContactGroupEntity
import java.net.URI

class ContactGroupItem(
    remoteResource: ContactGroupEntity,
    parentUrl: URI,
    parentObjectId: ResourcePath,
) : BaseResource(remoteResource, parentUrl, parentObjectId, EntityKind.CONTACT_GROUP),
    RemoteItem {
    override val metadata: Map<String, Any> = remoteResource.metadata ?: emptyMap()
    override val version: Long = 0
}
