/*
 * Adapts a fetched message entity into an Email remote item of kind MESSAGE, copying its fields
 * when constructed and resolving links against the parent URL.
 */
package app.remote

import app.backup.model3.Email
import com.ralrorel.mobile.domain.wrm.entity.MessageEntity
import java.net.URI

public class MessageResource(
    remoteResource: MessageEntity,
    parentUrl: URI,
    parentObjectId: ResourcePath,
) : BaseResource(remoteResource, parentUrl, parentObjectId, EntityKind.MESSAGE), Email, RemoteItem {
    public override val metadata: Map<String, Any> = remoteResource.metadata ?: emptyMap()
    private val address: String? = remoteResource.address
    public override val displayLabel: String? = remoteResource.body
    public override val notes: String? = remoteResource.dateSent
    public override val version: Long = 0
    /**
     * The type must be present; a null type throws at construction.
     */
    public override val type: Int = remoteResource.type!!.intValue

    public override val creationTime: String? = remoteResource.dateReceived
}
