/*
 * Rebuilds the stored hashes of resources already backed up to a cloud destination by walking the
 * remote resource tree of its last backup. updateHashes finds the archive and its last backup, and
 * deletes the stored hashes when either one is missing. Otherwise collectHashes runs inside
 * ZalvaLixRetry and calls collectResourceHashes once per resource type. That call recurses through
 * collectPaged along a chain of link keys and gathers ResourceItems by ResourceType while it
 * advances a shared BackupProgress. All hashes are then stored in one putBackedUpResources call.
 * The dashboard listener is told idle at the start, complete on success and failure on any
 * exception.
 */
package app.destination.cloud

import analysis.DestinationResourceStore
import analysis.ResourceItem
import analysis.ResourceType
import app.api.EntityApi
import app.archive.CloudArchiveCache
import app.backup.dashboard.BackupDashboard
import app.backup.dashboard.BackupProgress
import app.backup.dashboard.DashboardListener
import app.backup.dashboard.Statistic
import app.backup.model3.RetrievalStrategy
import app.di.Destination
import app.model.ResourceKind
import app.remote.BackupResource
import app.sync.relativeItemLink
import com.ralrorel.mobile.domain.wrm.backup.WrmBackupException
import java.net.URI
import java.util.EnumMap
import logging.Logger2
import dagger.Lazy as a_2

/**
 * destinationItem is a dagger Lazy, resolved with get() at each use.
 */
class HashUpdater(
    private val destinationItemId: String,
    private val analyzerStorage: DestinationResourceStore,
    private val browserApi: EntityApi,
    private val progressDashboard: DashboardListener,
    private val dashboard: BackupDashboard,
    private val archiveCache: CloudArchiveCache,
    private val destinationItem: a_2<Destination>
) {
    private fun collectHashes(backup: BackupResource, resourceKinds: Int) {
        Logger2.info("Collecting hashes from backup %s in destination item %s", backup.id, destinationItem.get())

        val device = backup.getDevice(RetrievalStrategy.REFRESH, silentForPassword = false)
        // Without a device nothing is collected, and the stored hashes for this destination are
        // deleted.
        if (device == null) {
            analyzerStorage.deleteHashes(destinationItemId)
            return
        }
        val remoteUri = backup.absoluteLink
        // Each call below fills a different type, so putAll never replaces earlier entries.
        val hashesByType = EnumMap<ResourceType, MutableList<ResourceItem<String>>>(ResourceType::class.java)

        val progress = dashboard.newProgress(BackupProgress.OperationType.HASHES)
        // Messages are walked twice. The first walk goes from messagesUrl through each item's
        // "threads" link and records the items found there as MESSAGE_THREAD. The second goes on
        // through each thread's "messages" link and records those items as MESSAGE.
        if (ResourceKind.Messages.containsInto(resourceKinds)) {
            hashesByType.putAll(
                collectResourceHashes(
                    remoteUri, mapOf(
                        ResourceKind.Messages.id to ResourceType.MESSAGE_THREAD
                    ), device.messagesUrl, listOf("threads"), progress
                )
            )
            hashesByType.putAll(
                collectResourceHashes(
                    remoteUri, mapOf(
                        ResourceKind.Messages.id to ResourceType.MESSAGE
                    ), device.messagesUrl, listOf("threads", "messages"), progress
                )
            )
        }
        if (ResourceKind.Contacts.containsInto(resourceKinds)) {
            hashesByType.putAll(
                collectResourceHashes(
                    remoteUri, mapOf(
                        ResourceKind.Contacts.id to ResourceType.CONTACT
                    ), device.contactsUrl, listOf("contacts"), progress
                )
            )
            hashesByType.putAll(
                collectResourceHashes(
                    remoteUri, mapOf(
                        ResourceKind.Contacts.id to ResourceType.CONTACT_GROUP
                    ), device.contactsUrl, listOf("groups"), progress
                )
            )
        }
        if (ResourceKind.Calendars.containsInto(resourceKinds)) {
            hashesByType.putAll(
                collectResourceHashes(
                    remoteUri, mapOf(
                        ResourceKind.Calendars.id to ResourceType.CALENDAR
                    ), device.calendarsUrl, listOf("calendars"), progress
                )
            )
            hashesByType.putAll(
                collectResourceHashes(
                    remoteUri, mapOf(
                        ResourceKind.Calendars.id to ResourceType.CALENDAR_EVENT
                    ), device.calendarsUrl, listOf("calendars", "events"), progress
                )
            )
        }
        // Photos and videos share one walk of photosUrl via "assets"; each item's kind then
        // selects PHOTO or VIDEO from this map.
        val map = mutableMapOf<Int, ResourceType>()
        if (ResourceKind.Photos.containsInto(resourceKinds)) {
            map[ResourceKind.Photos.id] = ResourceType.PHOTO
        }
        if (ResourceKind.Videos.containsInto(resourceKinds)) {
            map[ResourceKind.Videos.id] = ResourceType.VIDEO
        }
        if (map.isNotEmpty()) {
            hashesByType.putAll(
                collectResourceHashes(
                    remoteUri, map, device.photosUrl, listOf("assets"), progress
                )
            )
        }
        // The host name is passed only when the backup is online; otherwise null is stored with
        // the hashes.
        analyzerStorage.putBackedUpResources(destinationItemId, backup.hostName.takeUnless { !backup.isOnline }, hashesByType)
        Logger2.info("Updated hashes from backup %s in destination item %s", backup.id, destinationItemId)
    }

    /**
     * Fills a fresh EnumMap per call, so the logged count covers only this call's types.
     */
    private fun collectResourceHashes(remoteUri: URI, map: Map<Int, ResourceType>, link: URI, linkKeys: List<String>, progress: BackupProgress): Map<ResourceType, MutableList<ResourceItem<String>>> {
        val types = map.values
        Logger2.info("Collecting hashes for %s", types)
        val itemsByType = EnumMap<ResourceType, MutableList<ResourceItem<String>>>(ResourceType::class.java)
        collectPaged(itemsByType, remoteUri, map, link, linkKeys, progress)
        Logger2.info("Collected %d hashes for %s", itemsByType.values.sumBy { it.size }, types)
        return itemsByType
    }

    /**
     * Recursion depth equals the number of link keys. At each level the first key is followed for
     * every item on every page, and items are recorded only once no keys remain.
     */
    private fun collectPaged(itemsByType: EnumMap<ResourceType, MutableList<ResourceItem<String>>>, remoteUri: URI, map: Map<Int, ResourceType>, link: URI, linkKeys: List<String>, progress: BackupProgress) {
        forEachPage(link,
            {
                browserApi.getTaggedResources(it.toString(), showDeleted = false).executeForBody()
            }, {
                // Checked once per page; Thread.interrupted also clears the flag, so the thrown
                // InterruptedException carries the interruption to callers.
                if (Thread.interrupted()) throw InterruptedException()
                if (linkKeys.isNotEmpty()) {
                    // Follow the first link key of every resource and continue with the remaining keys
                    val restLinkKeys = linkKeys.subList(1, linkKeys.size)
                    for (item in it) {
                        // A single item without the expected link aborts the whole collection.
                        val itemLink = item.resolveLinks(link)[linkKeys.first()] as? URI ?: throw WrmBackupException("Resource doesn't contain a link '${linkKeys.first()}'")
                        collectPaged(itemsByType, remoteUri, map, itemLink, restLinkKeys, progress)
                    }
                } else {
                    for (item in it) {
                        // A missing or non-numeric modification tag is stored as 0.
                        val modificationTag = item.modificationTag?.toLongOrNull() ?: 0L
                        val modifiedItem = ResourceItem(item.id, modificationTag, relativeItemLink(remoteUri, link, item.link))
                        // When kind is absent or not a key of map, the item falls back to the
                        // first type in map, which is the only type for single-type maps.
                        val resourceType = item.kind?.toInt()?.let { resType -> map[resType] } ?: map.values.first()
                        itemsByType.getOrPut(resourceType) { mutableListOf() }.add(modifiedItem)
                        progress.startTime++
                        progress.endTime++
                        with(progress.getOrCreateStatistic(resourceType.resourceKind) { Statistic(resourceType.resourceKind, progress) }) {
                            itemsDone++
                            itemsTotal++
                        }
                    }
                    // Dashboard listeners are notified once per leaf page, not per item.
                    progress.notifyDashboard()
                }
            }
        )
    }

    /**
     * @param resourceKinds Any [ResourceKind]s that we want to back up
     */
    fun updateHashes(resourceKinds: Int) {
        // Any exception, including InterruptedException, goes to onFailure2 and is then rethrown.
        try {
            progressDashboard.onIdle2()
            val oldId = destinationItem.get().id.substring(33)
            val newId = destinationItem.get().path.substring(33)
            Logger2.info("MIGRATION FIXME Updating hashes: $oldId->$newId")
            val destinationLink = destinationItem.get().path
            val archive = archiveCache.fetchArchive(destinationLink, true)
            val lastBackup = archive?.getLastBackup(RetrievalStrategy.REFRESH)
            // With no archive or no last backup the stored hashes are deleted, and onComplete is
            // not called on this path.
            if (archive == null || lastBackup == null) {
                analyzerStorage.deleteHashes(destinationItemId)
            } else {
                ZalvaLixRetry(destinationItem.get(), archive, archive.itemId).withPassword(false) {
                    collectHashes(lastBackup, resourceKinds)
                }
                progressDashboard.onComplete()
            }
        } catch (ex: Exception) {
            progressDashboard.onFailure2(ex)
            throw ex
        }
    }
}
