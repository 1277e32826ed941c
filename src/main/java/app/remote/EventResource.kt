/*
 * Wraps a fetched calendar event entity as a remote item of kind EVENT, exposing its metadata and
 * calendar id, with links resolved against the parent URL.
 */
package app.remote

import com.ralrorel.mobile.domain.wrm.entity.EventEntity
import java.net.URI

public class EventResource(
    remoteResource: EventEntity,
    parentUrl: URI,
    parentObjectId: ResourcePath,
) : BaseResource(remoteResource, parentUrl, parentObjectId, EntityKind.EVENT), RemoteItem {
    public override val metadata: Map<String, Any> = remoteResource.metadata ?: emptyMap()
    public override val version: Long = 0
    public val calendarId: String? = remoteResource.calendarId
}
