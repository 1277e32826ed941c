/*
 * Represents one remote photo or video, resolving its body and thumbnail links at construction and
 * streaming the body on demand. The public constructor derives the media kind from the entity's
 * kind code. Opening the stream issues a fresh request to the resolved content link inside the
 * password gate.
 */
package app.remote

import app.api.EntityApi
import app.backup.model3.MediaItem
import app.backup.model3.MediaKind
import app.destination.cloud.executeForBody
import app.login2.PasswordGate
import com.ralrorel.mobile.domain.exception.MissingRemoteEntityLinkException
import com.ralrorel.mobile.domain.wrm.entity.MediaEntity
import desktop.archive.parseDate
import java.io.InputStream
import java.net.URI

public class MediaResource private constructor(
    remoteResource: MediaEntity,
    parentUrl: URI,
    parentObjectId: ResourcePath,
    override val mediaKind: MediaKind,
    private val browsingApi: EntityApi,
    private val passwordResolver: PasswordGate,
    /**
     * Metadata of the root resource.
     */
    public val rootMetadata: Map<String, Any>,
) : BaseResource(remoteResource, parentUrl, parentObjectId, EntityKind.MEDIA),
    MediaItem,
    RemoteItem {
    /**
     * Kind code 2 yields VIDEOS; any other code, null included, yields PHOTOS.
     */
    public constructor(
        remoteResource: MediaEntity,
        parentUrl: URI,
        parentObjectId: ResourcePath,
        browsingApi: EntityApi,
        passwordResolver: PasswordGate,
        rootMetadata: Map<String, Any>,
    ) : this(
        remoteResource,
        parentUrl,
        parentObjectId,
        mediaKindOf(remoteResource.kind),
        browsingApi,
        passwordResolver,
        rootMetadata,
    )

    /**
     * Construction fails with MissingRemoteEntityLinkException when the content has no body link,
     * and with a NullPointerException when content itself is null.
     */
    private val contentsLink: URI =
        linkFor(remoteResource, parentUrl, remoteResource.content!!.links)
            ?: throw MissingRemoteEntityLinkException(itemId, "body")
    public override val fileName: String? = remoteResource.sourceId
    /**
     * A missing size becomes 0, which is also reported as the version.
     */
    public override val fileSize: Long = remoteResource.content!!.size ?: 0L
    public override val thumbnailUri: URI? = linkFor(remoteResource, parentUrl, remoteResource.thumbnail?.links)
    public override val contentUri: URI = contentsLink
    public override val mimeType: String? = remoteResource.displayName
    /**
     * Dates are parsed only on first access.
     */
    public override val dateModified: Long? by lazy { parseDate(remoteResource.modificationTime) }
    public override val dateTaken: Long? by lazy { parseDate(remoteResource.creationTime) }
    public override val metadata: Map<String, Any> = remoteResource.metadata ?: emptyMap()
    public override val version: Long = fileSize
    public val hash: String? = remoteResource.content?.hash

    /**
     * Each call opens a new stream, which the caller must close.
     */
    override fun openStream(): InputStream {
        return passwordResolver.withPassword(silentForPassword = false) {
            browsingApi.getResponseBody(contentsLink.toString()).executeForBody().byteStream()
        }
    }
}
