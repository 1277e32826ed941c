package app.remote

import app.backup.model3.DeviceView
import app.model.DeviceClass
import app.model.Platform
import com.ralrorel.mobile.domain.wrm.entity.DeviceEntity
import com.ralrorel.mobile.domain.wrm.entity.RemoteEntity
import java.net.URI

/**
 * Remote device resource, implements [DeviceView].
 *
 * In addition, contains link paths to contacts, calendars, photos and messages.
 *
 * @param remoteResource the fetched remote entity
 * @param fullRemoteResource the fetched device details, if available
 * @param parentUrl [URI] against which the links of this resource are resolved
 * @param parentObjectId [ResourcePath] of the parent containing this resource, used to
 * create the [ResourcePath] of this resource via [parentObjectId.append(entityId)][Identifiable.itemId]
 */
public class DeviceResource private constructor(
    remoteResource: RemoteEntity,
    fullRemoteResource: DeviceEntity?,
    parentUrl: URI,
    parentObjectId: ResourcePath,
    private val possibleResources: Int?,
) : BaseResource(remoteResource, parentUrl, parentObjectId, EntityKind.DEVICE), DeviceView {
    public override val hostName: String? = fullRemoteResource?.displayName
    public override val model: String? = fullRemoteResource?.model
    /**
     * Maps numeric osType codes. It is null only when no device details were given, and unknown
     * codes become UNKNOWN rather than failing.
     */
    private val platform: Platform? =
        when (fullRemoteResource?.osType?.toInt()) {
            null -> null
            1 -> Platform.ANDROID
            2 -> Platform.IOS
            3 -> Platform.WINDOWS
            else -> Platform.UNKNOWN
        }
    private val osVersionName: String? = fullRemoteResource?.osVersion
    private val platformVersion: String? = fullRemoteResource?.platform
    /**
     * Same scheme as platform. Null means no details; unmapped codes become UNKNOWN.
     */
    public override val summary: DeviceClass? =
        when (fullRemoteResource?.type?.toInt()) {
            null -> null
            1 -> DeviceClass.PHONE
            2 -> DeviceClass.TABLET
            3 -> DeviceClass.DESKTOP
            else -> DeviceClass.UNKNOWN
        }

    /**
     * The full entity serves both as the base resource and as the source of display fields and
     * possibleResources.
     */
    public constructor(
        fullRemoteResource: DeviceEntity,
        parentUrl: URI,
        parentObjectId: ResourcePath,
    ) : this(
        fullRemoteResource,
        fullRemoteResource,
        parentUrl,
        parentObjectId,
        fullRemoteResource.possibleResources,
    )

    /**
     * Summary-only form. Every detail field stays null, and only possibleResources is kept.
     */
    public constructor(
        remoteResource: RemoteEntity,
        parentUrl: URI,
        parentObjectId: ResourcePath,
        possibleResources: Int?,
    ) : this(remoteResource, null, parentUrl, parentObjectId, possibleResources)

    public override val osVersion: Int?
        get() = possibleResources
    /**
     * Each link getter throws MissingRemoteEntityLinkException when its link is absent. The check
     * runs on access, not at construction.
     */
    public val calendarsUrl: URI get() = requireLink("calendars")
    public val contactsUrl: URI get() = requireLink("contacts")
    public val photosUrl: URI get() = requireLink("photos")
    public val messagesUrl: URI get() = requireLink("messages")
}
