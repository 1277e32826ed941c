/*
 * Wraps a remote calendar entity as an item whose events are fetched on demand. The label and
 * account name come from the entity's metadata map. Events are loaded through the password gate by
 * following the "events" link. They are cached per showDeleted value, so later calls reuse them
 * unless refresh is set. observeItems and getItem both go through that cache.
 */
package app.remote

import app.api.EntityApi
import app.backup.model3.Disk
import app.backup.model3.ItemId
import app.destination.cloud.executeForBody
import app.login2.PasswordGate
import com.ralrorel.mobile.domain.wrm.entity.CalendarEntity
import java.net.URI

class CalendarItem(
    remoteResource: CalendarEntity,
    parentUrl: URI,
    parentObjectId: ResourcePath,
    private val browsingApi: EntityApi,
    private val passwordResolver: PasswordGate
) : BaseResource(remoteResource, parentUrl, parentObjectId, EntityKind.CALENDAR),
    Disk, ThreadEntity {


    override val version: Long = 0
    override val metadata = remoteResource.metadata ?: emptyMap()
    private val deleted = remoteResource.deleted
    /**
     * Null when metadata is absent or has no account_name; also served as path.
     */
    private val accountName = remoteResource.metadata?.get("account_name")?.toString()

    override val label: String? = remoteResource.metadata?.get("calendar_displayName")?.toString()
    override val path: String? get() = accountName
    private val sourceId = remoteResource.sourceId

    private val eventsCache = ResourceCache<RetrievalParameters>()

    /**
     * Synchronized so concurrent callers cannot both load and overwrite the cache at once.
     */
    @Synchronized
    private fun loadEvents(refresh: Boolean, showDeleted: Boolean): List<EventResource> {
        // The key holds only showDeleted, so lists with and without deleted events are cached
        // apart.
        val params = RetrievalParameters(showDeleted)
        var result = eventsCache.get(EventResource::class, params)
        // refresh forces a reload even when a cached list exists.
        if (result == null || refresh) {
            result = passwordResolver.withPassword(false) {
                // Follows the events link with no extra key path and wraps each raw event as an
                // EventResource parented to this calendar's itemId.
                collectByLinkPath(
                    browsingApi = browsingApi,
                    resourceLink = requireLink("events"),
                    params = params,
                    linkKeyPathList = emptyList(),
                    leafCollectionRetriever = { url -> browsingApi.getEvents(url.toString(), showDeleted).executeForBody() },
                    transform = { it, url -> EventResource(it, url, itemId) }
                )
            }
            eventsCache.put(EventResource::class, params, result)
        }
        return result
    }

    /**
     * The sequence holds one list, loaded when this is called, not when the sequence is read.
     */
    fun observeEvents(refresh: Boolean, showDeleted: Boolean) =
        sequenceOf(loadEvents(refresh, showDeleted))

    /**
     * Passes the entity's own deleted flag as showDeleted.
     */
    override fun observeItems(refresh: Boolean) =
        observeEvents(refresh, deleted)

    override fun getItem(id: ItemId, refresh: Boolean) =
        ResourceLookup.findResource<EventResource, Boolean>(id, EntityKind.EVENT, refresh, false, true) {
            // The lambda gets the Boolean flag chosen by findResource and loads events for it.
            loadEvents(refresh, it)
        }
}
