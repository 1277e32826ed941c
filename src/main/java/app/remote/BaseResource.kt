package app.remote

import app.backup.model3.Identifiable
import com.ralrorel.mobile.domain.exception.MissingRemoteEntityLinkException
import com.ralrorel.mobile.domain.wrm.entity.RemoteEntity
import java.net.URI

/**
 * Base class for remote resources. Implements [Identifiable].
 *
 * Stores the resolved [absoluteLink] and [absoluteLinkMap] of the resource and exposes its [entityType].
 */
public abstract class BaseResource(
    public val id: String,
    /**
     * [URI] of this resource.
     */
    public val absoluteLink: URI,
    private val absoluteLinkMap: Map<String, URI>,
    private val parentObjectId: ResourcePath,
    /**
     * One of the values in [EntityKind], specifying the actual resource implementation of this [Identifiable].
     */
    public val entityType: EntityKind,
) : Identifiable {
    /**
     * The entity's own link is resolved against parentUrl and normalized, removing dot segments;
     * the other links go through resolveLinks.
     */
    public constructor(
        remoteResource: RemoteEntity,
        parentUrl: URI,
        parentObjectId: ResourcePath,
        entityType: EntityKind,
    ) : this(
        remoteResource.id,
        parentUrl.resolve(remoteResource.link).normalize(),
        remoteResource.resolveLinks(parentUrl),
        parentObjectId,
        entityType,
    )

    /**
     * Returns the [URI] stored under [linkKey] in [absoluteLinkMap], or throws [MissingRemoteEntityLinkException] if
     * link with this key wasn't present in [absoluteLinkMap].
     */
    public fun requireLink(linkKey: String): URI = absoluteLinkMap[linkKey] ?: throw MissingRemoteEntityLinkException(itemId, linkKey)

    /**
     * Rebuilt on every access by appending this id and entityType to the parent path.
     */
    override val itemId: ResourcePath
        get() = parentObjectId.append(EntityId(id, entityType))
}
