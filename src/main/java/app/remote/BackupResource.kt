/*
 * Presents a remote backup as a Device: it answers the Device properties from the backup entity's
 * own fields, resolves the backup's device, and lists calendars, contacts, contact groups, message
 * threads and media found under that device's links. The device and each listed type are cached on
 * the instance, and lists are keyed by their result class and the showDeleted flag. getItem walks
 * a ResourcePath from this backup down into those lists and, through ItemSource children, further
 * down. Reads run inside passwordResolver.withPassword, cache access is synchronized on the
 * instance, and registerDevice and commit write through backupApi.
 */
package app.remote

import app.api.EntityApi
import app.backup.model3.Device
import app.backup.model3.Identifiable
import app.backup.model3.ItemId
import app.backup.model3.ItemSource
import app.backup.model3.MediaKind
import app.backup.model3.RetrievalStrategy
import app.destination.cloud.collectPages
import app.destination.cloud.executeChecked
import app.destination.cloud.executeForBody
import app.login2.PasswordGate
import app.sync.Page
import app.wrm.api.ResourceApi
import com.ralrorel.mobile.domain.exception.MissingEntityFieldException
import com.ralrorel.mobile.domain.wrm.entity.BackupEntity
import com.ralrorel.mobile.domain.wrm.entity.CalendarEntity
import com.ralrorel.mobile.domain.wrm.entity.ContactEntity
import com.ralrorel.mobile.domain.wrm.entity.ContactGroupEntity
import com.ralrorel.mobile.domain.wrm.entity.DeviceEntity
import com.ralrorel.mobile.domain.wrm.entity.MessageThreadEntity
import device.DeviceInfo
import java.net.URI
import kotlin.reflect.KClass
import logging.Logger2

class BackupResource(
	remoteResource: BackupEntity,
	parentUrl: URI,
	parentObjectId: ResourcePath,
	private val backupApi: ResourceApi,
	private val browsingApi: EntityApi,
	private val passwordResolver: PasswordGate,
) :
	BaseResource(remoteResource, parentUrl, parentObjectId, EntityKind.BACKUP),
	Device {
	private val resourceId = remoteResource.id
	private val creationTime = remoteResource.creationTime
	private val commitTime = remoteResource.commitTime
	/**
	 * Counts as committed only when the flag is exactly true and a commit time exists, so a null
	 * flag or a missing commitTime both give false.
	 */
	private val committed = (remoteResource.committed == true) && (remoteResource.commitTime != null)
	private val compressedSize = remoteResource.compressedSize
	private val userDataSize = remoteResource.userDataSize
	/**
	 * Seeded from the device embedded in the backup entity when there is one, so
	 * ONLY_CACHED_WITH_NULL can answer without a request; resolveDevice replaces it after each
	 * fetch.
	 */
	private var cachedDevice: DeviceResource? =
		remoteResource.device?.let { DeviceResource(it, parentUrl, itemId) }
	/**
	 * Holds one list per result class and RetrievalParameters, shared by all the list methods
	 * below.
	 */
	private val cache = ResourceCache<RetrievalParameters>()
	/**
	 * Getter, so requireLink runs on every access rather than once at construction.
	 */
	private val deviceLink: URI
		get() = requireLink("device")
	private val commitLink: URI
		get() = requireLink("commit")

	override val status: String? get() = commitTime

	override val isOnline: Boolean get() = committed

	override val model: String? get() = creationTime

	override val hostName: String get() = resourceId

	override val lastSeen: Long? get() = userDataSize

	override val usedSpace: Long? get() = compressedSize

	override fun getDevice(
		getType: RetrievalStrategy,
		silentForPassword: Boolean
	): DeviceResource? = resolveDevice(getType, silentForPassword)

	override fun sync() {
		// Drops one trailing slash first, e.g. ".../backups/7/" is sent as ".../backups/7".
		browsingApi.deleteStorage(absoluteLink.toString().removeSuffix("/")).executeChecked()
	}

	override fun getItem(
		id: ItemId,
		refresh: Boolean
	): Identifiable? {
		if (id !is ResourcePath) return null
		// Paths that name a different backup are rejected before any listing is requested.
		if (id.getIdOfType(EntityKind.BACKUP) != this.id) return null
		if (id.lastEntityType == EntityKind.BACKUP) return this

		// The entity that follows the backup in the path decides which child list is searched.
		val childId = id.getEntityIdByType(EntityKind.BACKUP) ?: return null
		// Looks among the non-deleted children first, then among all of them.
		val children = listChildren(childId, this, refresh, showDeleted = false)
		// Lazy, so the second request (including deleted children) is only made when the first
		// list has no match.
		val lazyAllChildren = lazy { listChildren(childId, this, refresh, showDeleted = true) }
		val child =
			children?.firstOrNull { it.id == childId.id }
				?: lazyAllChildren.value?.firstOrNull { it.id == childId.id }
				?: return null
		// A path ending at the child returns it; a longer path continues only through children
		// that are ItemSource.
		return if (id.lastEntityType == childId.entityType) {
			child
		} else {
			if (child !is ItemSource) return null
			child.getItem(id, refresh)
		}
	}

	/**
	 * The list is loaded, or taken from the cache, when this method is called, not when the
	 * sequence is consumed, and it is yielded as a single element.
	 */
	override fun getDisks(
		refresh: Boolean,
		showDeleted: Boolean
	): Sequence<List<CalendarItem>> = sequenceOf(listCalendars(refresh, showDeleted))

	override fun getContacts(
		refresh: Boolean,
		showDeleted: Boolean
	): Sequence<List<ContactItem>> = sequenceOf(listContacts(refresh, showDeleted))

	fun getContactGroups(
		refresh: Boolean,
		showDeleted: Boolean
	): Sequence<List<ContactGroupItem>> {
		return sequenceOf(listContactGroups(refresh, showDeleted))
	}

	override fun getMediaItems(
		refresh: Boolean,
		showDeleted: Boolean
	): Sequence<List<MediaResource>> = sequenceOf(listMedia(refresh, showDeleted))

	fun getVideosAsync(
		refresh: Boolean,
		showDeleted: Boolean
	): Sequence<List<MediaResource>> = sequenceOf(listVideos(refresh, showDeleted))

	fun getPhotosAsync(
		refresh: Boolean,
		showDeleted: Boolean
	): Sequence<List<MediaResource>> = sequenceOf(listPhotos(refresh, showDeleted))

	override fun getMessageThreads(
		refresh: Boolean,
		showDeleted: Boolean
	): Sequence<List<MessageThreadResource>> {
		return sequenceOf(listMessageThreads(refresh, showDeleted))
	}

	fun registerDevice(
		device: DeviceInfo,
		archiveId: String,
		possibleResources: Int
	): DeviceResource {
		Logger2.d("MIGRATION FIXME Putting device, archiveId: ${archiveId.substring(33)}")
		val registration =
			DeviceEntity(
				archiveId,
				device.name,
				"",
				device.model,
				device.osOrdinal,
				device.release,
				device.hardware,
				possibleResources,
				device.deviceType.id
			)
		// The returned resource keeps the possibleResources value that was sent, not any value
		// echoed in the response.
		return DeviceResource(
			backupApi.updateDevice(deviceLink.toString(), registration).executeForBody(),
			deviceLink,
			itemId,
			registration.possibleResources
		)
	}

	fun commit() {
		// The commit request carries an empty JSON object as its body.
		backupApi.sendBody(commitLink.toString(), "{}").executeChecked()
	}

	private fun resolveDevice(
		getType: RetrievalStrategy,
		silentForPassword: Boolean
	): DeviceResource? {
		// The lock covers only the cache check, so two concurrent REFRESH callers can both fetch,
		// and the last one to finish sets cachedDevice.
		synchronized(this) {
			when (getType) {
				// Returns the cached value even when it is null and never fetches.
				RetrievalStrategy.ONLY_CACHED_WITH_NULL -> return cachedDevice
				// Falls through to a fetch only when nothing is cached; REFRESH always fetches.
				RetrievalStrategy.CACHED_REFRESH_IF_NULL -> cachedDevice?.let { return it }
				RetrievalStrategy.REFRESH -> {}
			}
		}
		val entity =
			try {
				passwordResolver.withPassword(silentForPassword) {
					browsingApi.getDevice(deviceLink.toString()).executeForBody()
				}
			} catch (e: MissingEntityFieldException) {
				// A device missing its "id" field is treated as no device; a missing field of any
				// other name is rethrown.
				if (e.field == "id") return null else throw e
			}
		return synchronized(this) {
			DeviceResource(entity, deviceLink, itemId).also {
				cachedDevice = it
			}
		}
	}

	// Loads the children under the device link chosen by linkSelector, cached per type and parameters.
	@Synchronized
	private fun <E, T : Any> fetchCached(
		type: KClass<T>,
		refresh: Boolean,
		showDeleted: Boolean,
		linkSelector: (DeviceResource) -> URI,
		path: List<String>,
		pageLoader: (URI) -> Page<out E>,
		wrap: (E, URI) -> T
	): List<T> {
		// Only showDeleted forms the key, so lists with and without deleted entries are cached
		// separately, while refresh decides whether the cached entry is reused.
		val parameters = RetrievalParameters(showDeleted)
		return cache.get(type, parameters, refresh) {
			passwordResolver.withPassword(silentForPassword = false) {
				// fetchCached already holds the instance monitor, and since monitors are
				// reentrant, the device fetch here stays under that lock.
				val device =
					resolveDevice(RetrievalStrategy.CACHED_REFRESH_IF_NULL, false)
						?: return@withPassword emptyList()
				// Follows the given path segments from the chosen device link and wraps each
				// loaded entity together with the link it came from.
				collectByLinkPath(browsingApi, linkSelector(device), parameters, path, pageLoader, wrap)
			}
		}
	}

	private fun listCalendars(
		refresh: Boolean,
		showDeleted: Boolean
	): List<CalendarItem> =
		fetchCached<CalendarEntity, CalendarItem>(
			type = CalendarItem::class,
			refresh = refresh,
			showDeleted = showDeleted,
			linkSelector = DeviceResource::calendarsUrl,
			path = listOf("calendars"),
			pageLoader = { browsingApi.getCalendars(it.toString(), showDeleted).executeForBody() },
			wrap = { entity, link ->
				CalendarItem(entity, link, itemId, browsingApi, passwordResolver)
			}
		)

	private fun listContacts(
		refresh: Boolean,
		showDeleted: Boolean
	): List<ContactItem> =
		fetchCached<ContactEntity, ContactItem>(
			type = ContactItem::class,
			refresh = refresh,
			showDeleted = showDeleted,
			linkSelector = DeviceResource::contactsUrl,
			path = listOf("contacts"),
			pageLoader = { browsingApi.getContacts(it.toString(), showDeleted).executeForBody() },
			wrap = { entity, link ->
				ContactItem(entity, link, itemId, browsingApi, passwordResolver)
			}
		)

	private fun listContactGroups(
		refresh: Boolean,
		showDeleted: Boolean
	): List<ContactGroupItem> =
		fetchCached<ContactGroupEntity, ContactGroupItem>(
			type = ContactGroupItem::class,
			refresh = refresh,
			showDeleted = showDeleted,
			linkSelector = DeviceResource::contactsUrl,
			path = listOf("groups"),
			pageLoader = { browsingApi.getContactGroups(it.toString(), showDeleted).executeForBody() },
			wrap = { entity, link -> ContactGroupItem(entity, link, itemId) }
		)

	private fun listMessageThreads(
		refresh: Boolean,
		showDeleted: Boolean
	): List<MessageThreadResource> =
		fetchCached<MessageThreadEntity, MessageThreadResource>(
			type = MessageThreadResource::class,
			refresh = refresh,
			showDeleted = showDeleted,
			linkSelector = DeviceResource::messagesUrl,
			path = listOf("threads"),
			pageLoader = { browsingApi.getMessageThreads(it.toString(), showDeleted).executeForBody() },
			wrap = { entity, link ->
				MessageThreadResource(entity, link, itemId, backupApi, browsingApi, passwordResolver)
			}
		)

	/**
	 * Pages through the entities under photosUrl, then pages through each entity's assets link,
	 * resolved against photosUrl, and flattens all assets into one list.
	 */
	@Synchronized
	private fun listMedia(
		refresh: Boolean,
		showDeleted: Boolean
	): List<MediaResource> =
		cache.get(MediaResource::class, RetrievalParameters(showDeleted), refresh) {
			passwordResolver.withPassword(silentForPassword = false) {
				val device =
					resolveDevice(RetrievalStrategy.CACHED_REFRESH_IF_NULL, false)
						?: return@withPassword emptyList()
				val baseLink = device.photosUrl
				collectPages(baseLink) { link ->
					browsingApi.getRemoteResources(link.toString(), showDeleted).executeForBody()
				}.flatMap { entity ->
					val assetsLink = baseLink.resolve(entity.get("assets"))
					collectPages(assetsLink) { link ->
						browsingApi.getMedia(link.toString(), showDeleted).executeForBody()
					}.map { asset ->
						MediaResource(
							asset,
							assetsLink,
							itemId,
							browsingApi,
							passwordResolver,
							entity.metadata ?: emptyMap()
						)
					}
				}
			}
		}

	private fun listPhotos(
		refresh: Boolean,
		showDeleted: Boolean
	): List<MediaResource> =
		listMedia(refresh, showDeleted).filter { it.mediaKind == MediaKind.PHOTOS }

	private fun listVideos(
		refresh: Boolean,
		showDeleted: Boolean
	): List<MediaResource> =
		listMedia(refresh, showDeleted).filter { it.mediaKind == MediaKind.VIDEOS }

	companion object {
		/**
		 * Chooses the list method from the child's entity type, and any other type gives null,
		 * which makes getItem return null.
		 */
		private fun listChildren(
			childId: EntityId,
			backup: BackupResource,
			refresh: Boolean,
			showDeleted: Boolean
		): List<BaseResource>? =
			when (childId.entityType) {
				EntityKind.CALENDAR -> backup.listCalendars(refresh, showDeleted)
				EntityKind.CONTACT -> backup.listContacts(refresh, showDeleted)
				EntityKind.CONTACT_GROUP -> backup.listContactGroups(refresh, showDeleted)
				EntityKind.MEDIA -> backup.listMedia(refresh, showDeleted)
				EntityKind.MESSAGE_THREAD -> backup.listMessageThreads(refresh, showDeleted)
				else -> null
			}
	}
}
