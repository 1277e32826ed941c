/*
 * Wraps a remote contact entity and exposes its display name, group paths, avatar, and the emails,
 * phone and organization parsed from its metadata. The avatar's size serves as the version.
 * openStream downloads the avatar through the password gate when a link exists.
 */
package app.remote

import app.api.EntityApi
import app.backup.model3.Contact
import app.destination.cloud.executeForBody
import app.login2.PasswordGate
import com.ralrorel.mobile.domain.serialization.wrm.ContactMapper
import com.ralrorel.mobile.domain.wrm.entity.ContactEntity
import java.io.InputStream
import java.net.URI

class ContactItem(
    remoteResource: ContactEntity,
    parentUrl: URI,
    parentObjectId: ResourcePath,
    private val browsingApi: EntityApi,
    private val passwordResolver: PasswordGate
) : BaseResource(remoteResource, parentUrl, parentObjectId, EntityKind.CONTACT),
    Contact, RemoteItem {

    /**
     * Zero when the contact has no image.
     */
    private val size = remoteResource.image?.size ?: 0L
    private val photoUri = linkFor(remoteResource, parentUrl, remoteResource.image?.links)
    override val metadata: Map<String, Any> = remoteResource.metadata ?: emptyMap()

    override val avatarUri: URI? get() = photoUri
    override val displayName: String? = remoteResource.displayName

    val groupIds = remoteResource.groups

    /**
     * Each group id becomes a CONTACT_GROUP child path under the parent. A numeric id is cut to a
     * whole number first, so 7.0 becomes "7", not "7.0".
     */
    val groupItems: List<ResourcePath> by lazy {
        remoteResource.groups.map {
            parentObjectId.append(
                EntityId(
                    (if (it is Number) it.toLong().toString() else it.toString()),
                    EntityKind.CONTACT_GROUP
                )
            )
        }
    }

    override val version: Long get() = size

    /**
     * Parsed once at construction; the email, phone and title fields below hold that snapshot.
     */
    private val contactData = ContactMapper.parse(metadata)

    override val emails: List<String> = contactData.emails
    override val phone: String? = contactData.phone
    override val title: String? = contactData.organization

    override fun openStream(): InputStream? {
        // Returns null with no network call when there is no avatar link.
        return avatarUri?.run {
            passwordResolver.withPassword(false) {
                browsingApi.getResponseBody(toString()).executeForBody().byteStream()
            }
        }
    }

}
