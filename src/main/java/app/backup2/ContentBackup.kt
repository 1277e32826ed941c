/*
 * ContentBackup copies selected kinds of device content into a backup resource inside a cloud
 * archive, then commits it. startBackup finds or creates the archive, opens a backup, registers
 * the device and hands off to runBackup. runBackup sums stored analysis statistics into one
 * progress object, checks the storage quota, then drives a single shared ResourceUploader through
 * per-kind methods. Calendars and messages sync their parent resources first and use the returned
 * link map to place children, paging the server for any parent missing from that map.
 * Interruptions and most HTTP errors are held until the backup is committed and are rethrown
 * afterwards.
 */
package app.backup2

import android.content.ContentResolver
import analysis.ResourceType
import analysis.StatisticsRepository
import app.api.EntityApi
import app.archive.CloudArchiveCache
import app.archive2.updateBackupInfo
import app.backup.dashboard.BackupDashboard
import app.backup.dashboard.BackupProgress
import app.backup.dashboard.Statistic
import app.backup.model2.AppConfig
import app.backup.model3.RetrievalStrategy
import app.destination.cloud.CloudDestinationItem
import app.destination.cloud.executeForBody
import app.destination.cloud.forEachPage
import app.media2.MediaRoot
import app.model.ResourceKind
import app.remote.BackupResource
import app.remote.DeviceResource
import app.wrm.api.ResourceApi
import logging.Logger2
import com.ralrorel.mobile.domain.exception.ArchiveIsLockedException
import com.ralrorel.mobile.domain.exception.HttpResponseException
import com.ralrorel.mobile.domain.exception.OutOfStorageException
import com.ralrorel.mobile.domain.wrm.backup.WrmBackupException
import device.DeviceInfo
import java.net.URI
import java.util.EnumSet
import javax.inject.Provider

/**
 * destinationItem is read through get() at each use instead of being kept in a field, so every
 * check sees whatever the provider returns at that moment.
 */
class ContentBackup(
    private val dashboard: BackupDashboard,
    private val browsingApi: EntityApi,
    private val backupApi: ResourceApi,
    private val contentResolver: ContentResolver,
    private val androidDevice: DeviceInfo,
    private val analyzeResultStorage: StatisticsRepository,
    private val archiveCache: CloudArchiveCache,
    private val destinationItem: Provider<CloudDestinationItem>
) {

    /**
     * Calendars are synced before their events because the events need each calendar's URL, which
     * comes from the "events" entry of the map that syncResources returns (parent id to URL).
     * Deletions of missing calendars run last, after all events have been placed.
     */
    private fun backupCalendars(backup: ResourceUploader, calendarsUrl: URI) {
        val calendarRoots = CalendarRootCache(backupApi, calendarsUrl)

        val eventsRootMap = backup.syncResources(
            ResourceKind.Calendars, ResourceType.CALENDAR, Long::class,
            calendarRoots::getRootInfo, { it })["events"]

        val rootUrlMap = eventsRootMap ?: emptyMap()
        // Paging the server is expensive, so collectLinks runs at most once, and only when an
        // event's calendar id is absent from rootUrlMap. It walks calendars, then each calendar's
        // "events" link.
        val calendarEvents by lazy { collectLinks(calendarsUrl, listOf("calendars", "events")) }
        backup.syncAll(
            ResourceKind.Calendars, ResourceType.CALENDAR_EVENT, Long::class,
            { parentPath -> (parentPath.last()) },
            { parentId ->
                rootUrlMap[parentId] ?: calendarEvents[parentId]
                ?: throw WrmBackupException("Calendar with id $parentId doesn't exist in WRM")
            }
        )
        backup.deleteMissingResources(ResourceKind.Calendars, ResourceType.CALENDAR, Long::class)
        backup.deleteResourcesByLinks(calendarsUrl, listOf("calendars"))
    }

    private fun backupContacts(backup: ResourceUploader, contactsUrl: URI) {
        val contactRoots = ContactsRootCache(backupApi, contactsUrl)
        // Groups are synced before contacts, and both share one ContactsRootCache, so root info
        // fetched for groups is reused.
        backup.syncAll(
            ResourceKind.Contacts, ResourceType.CONTACT_GROUP, Long::class,
            contactRoots::getRootInfo, ContactAccountLinks::groups
        )
        backup.syncAll(
            ResourceKind.Contacts, ResourceType.CONTACT, Long::class,
            contactRoots::getRootInfo, ContactAccountLinks::contacts
        )
        backup.deleteResourcesByLinks(contactsUrl, listOf("contacts", "groups"))
    }

    /**
     * A single folders map spans every requested type, so photos and videos under the same media
     * root share one FolderTree. Trees are created only for roots that actually appear in a batch.
     */
    private fun backupResources(backup: ResourceUploader, photosUrl: URI, resourceTypes: Set<ResourceType>) {
        val mediaRoots = MediaRootCache(backupApi, photosUrl)
        val folders = HashMap<MediaRoot, FolderTree>()
        for (resourceType in resourceTypes) {
            // The kind is the first ResourceKind whose resourceTypes contains this type. If no
            // kind matches, the whole call fails before any upload.
            val resourceKind = ResourceKind.values().firstOrNull { resourceType in it.resourceTypes }
                ?: throw IllegalArgumentException("Resource kind not found for $resourceType")

            backup.syncAll(
                resourceKind, resourceType, String::class,
                mediaRoots::getRootInfo, MediaRootLinks::assets)
            { resourceList ->
                // Make sure all folders and sub-folders exist
                for (item in resourceList) {
                    val parentPath = item.parentPath
                    val rootKey = mediaRoots.toRootKey(parentPath)
                    // getValue throws if the root key is missing from getRoots().
                    val mediaRoot = mediaRoots.getRoots().getValue(rootKey)
                    val rootLinks = mediaRoot.folders
                    val folderTree = folders.getOrPut(rootKey) {
                        FolderTree(browsingApi, backupApi, rootKey, rootLinks)
                    }
                    folderTree.ensurePath(parentPath)
                }
            }
        }

        for (folderTree in folders.values) {
            // Folder deletion waits until every type has been synced, so a folder still used by a
            // later type is not removed early.
            folderTree.deleteFolders()
        }
    }

    private fun backupMessages(backup: ResourceUploader, messagesUrl: URI) {
        // The messages root is created with empty fields. Only the "threads" link of the response
        // is used, resolved against messagesUrl. The cast fails if that key is missing or is not a
        // string.
        val response = backupApi.createResource(messagesUrl.toString(),"{\n" +
                "\t\"displayName\": \"\",\n" +
                "\t\"id\": \"0\",\n" +
                "\t\"metadata\": null,\n" +
                "\t\"modificationTag\": null\n" +
                "}").executeForBody()
        val threadsLink = response["threads"] as String
        val threadsRoot = messagesUrl.resolve(threadsLink)

        val threadUrlMap = backup.syncResources(
            ResourceKind.Messages, ResourceType.MESSAGE_THREAD, Long::class,
            { _ -> }, { _ -> threadsRoot })["messages"]
        val rootUrlMap = threadUrlMap ?: emptyMap()
        val messageLinks by lazy { collectLinks(messagesUrl, listOf("threads", "messages")) }
        backup.syncAll(
            ResourceKind.Messages, ResourceType.MESSAGE, Long::class,
            { parentPath -> (parentPath.last()) },
            { parentId -> rootUrlMap[parentId] ?: messageLinks[parentId]
            ?: throw WrmBackupException("Message thread with id $parentId doesn't exist in WRM") }
        )
        backup.deleteMissingResources(ResourceKind.Messages, ResourceType.MESSAGE_THREAD, Long::class)
    }

    private fun runBackup(backup: BackupResource, device: DeviceResource, operation: Int) {
        // operation selects kinds through containsInto. The order of ResourceKind.values() fixes
        // the order of the per-kind calls below.
        val backupKinds = ResourceKind.values().filter { it.containsInto(operation) }
        val progress = dashboard.newProgress(BackupProgress.OperationType.BACKUP)
        analyzeResultStorage.getStatistics(
            EnumSet.noneOf<ResourceType>(ResourceType::class.java).apply {
                backupKinds.forEach { addAll(it.resourceTypes) }
            }
        ).forEach {
            val resourceKind = it.resourceType.resourceKind
            val statistic: Statistic = progress.getOrCreateStatistic(resourceKind) { Statistic(resourceKind, progress) }
            statistic.maxSize += it.addedResourceCount
            statistic.sizeTotal += it.addedResourcesDataSize
            statistic.maxItems += it.deletedResourceCount
            statistic.itemsTotal = statistic.maxSize + statistic.maxItems
        }

        backupKinds.forEach {
            // The !! throws if a selected kind got no statistics above, because a Statistic is
            // only created when a statistics entry exists.
            progress.endTime += progress.getStatistic(it)!!.itemsTotal.toLong()
        }
        // The quota is checked against the summed totals before any upload, so a run that cannot
        // fit fails before writing anything.
        checkStorageQuota(progress.sumTotals().second.toLong())


        val backupUploader = ResourceUploader(contentResolver, browsingApi, backupApi, backup.absoluteLink, analyzeResultStorage, progress)

        val allResourceTypes = EnumSet.noneOf<ResourceType>(ResourceType::class.java)
        backupKinds.forEach {
            when (it) {
                ResourceKind.Contacts -> backupContacts(backupUploader, device.contactsUrl)
                ResourceKind.Calendars -> backupCalendars(backupUploader, device.calendarsUrl)
                ResourceKind.Messages -> backupMessages(backupUploader, device.messagesUrl)
                // Photos and videos are only collected here. They go through one backupResources
                // call after the loop, so they share root and folder caches.
                ResourceKind.Photos -> allResourceTypes.add(ResourceType.PHOTO)
                ResourceKind.Videos -> allResourceTypes.add(ResourceType.VIDEO)
                else -> throw UnsupportedOperationException("Backing up $it not supported")
            }
        }
        if (!allResourceTypes.isEmpty()) {
            backupResources(backupUploader, device.photosUrl, allResourceTypes.toSet())
        }

        dashboard.setLimit(progress.startTime)
    }

    /**
     * A negative availableSpace skips the check. For example, a total of 5000 against 4000
     * available throws, while 5000 against -1 passes.
     */
    private fun checkStorageQuota(totalSize: Long) {
        if (AppConfig.isStorageAccessAllowed) {
            val availableSpace = destinationItem.get().progressTracker.availableSpace
            if (availableSpace >= 0 && totalSize > availableSpace) {
                throw WrmBackupException("Out of storage", OutOfStorageException(totalSize, availableSpace))
            }
        }
    }

    /**
     * LinkedHashMap keeps ids in walk order. A duplicate id overwrites the earlier URL.
     */
    private fun collectLinks(link: URI, linkKeys: List<String>): Map<String, URI> {
        val result = LinkedHashMap<String, URI>()
        collectLinksInto(result, link, linkKeys)
        return result
    }

    /**
     * The walk is recursive. With keys ["threads","messages"], each resource on each page of link
     * has its "threads" link followed with the key list ["messages"]. At the last key, each
     * resource id maps to its own link resolved against the current URL. An empty key list throws
     * on the first page.
     */
    private fun collectLinksInto(result: MutableMap<String, URI>, link: URI, linkKeys: List<String>) {
        forEachPage(link, { url ->
            browsingApi.getTaggedResources(url.toString(), false).executeForBody() },
            { resources ->
                if (Thread.interrupted()) {
                    throw InterruptedException()
                }
                val linkKey = linkKeys[0]
                if (linkKeys.size > 1) {
                    val subKeys = linkKeys.subList(1, linkKeys.size)
                    for (resource in resources) {
                        val subLink = resource.resolveLinks(link)[linkKey]
                            ?: throw WrmBackupException("Resource doesn't contain a link '$linkKey'")
                        collectLinksInto(result, subLink, subKeys)
                    }
                } else {
                    for (resource in resources) {
                        val id = resource.id
                        val subLink = link.resolve(resource.links[linkKey] as String)
                        result[id] = subLink
                    }
                }
            })
    }

    fun startBackup(dataTypes: Int, password: CharArray?) {
        // Initialize the archive in case it doesn't exist yet
        val path = destinationItem.get().path
        Logger2.info("MIGRATION FIXME Starting backup 222, ${destinationItem.get().id.substring(33)}->${destinationItem.get().path.substring(33)}")
        // existingBackups records whether an archive was found, before a new one may be created,
        // and later decides the osVersion lookup and the info refresh.
        var mobileArchive = archiveCache.fetchArchive(path, true)
        checkStorageQuota(1000)
        val existingBackups = mobileArchive != null
        if (mobileArchive == null) {
            mobileArchive = archiveCache.createArchive(androidDevice, password)
        }

        var backup: BackupResource? = null
        var interruptedException: Exception? = null
        try {
            backup = mobileArchive.createBackup(existingBackups)
            val osVersion = if (existingBackups) {
                // The OS version comes only from cached data of the last backup's device. It falls
                // back to 0 when the archive is new or nothing is cached.
                mobileArchive.getLastBackup(RetrievalStrategy.ONLY_CACHED_WITH_NULL)
                    ?.getDevice(RetrievalStrategy.ONLY_CACHED_WITH_NULL)?.osVersion ?: 0
            } else 0
            val device = backup.registerDevice(androidDevice, path, dataTypes or osVersion)

            // A new archive was created, refresh the backup info of the destination
            if (!existingBackups) {
                // The archive is fetched again by path so the destination's backup info reflects
                // the newly created archive.
                val mobileArchive2 = archiveCache.getComputer(path, true)
                updateBackupInfo(destinationItem.get(), mobileArchive2, null, RetrievalStrategy.REFRESH, true)
            }

            runBackup(backup, device, dataTypes)
        } catch (e: InterruptedException) {
            interruptedException = e
        } catch (e: HttpResponseException) {
            Logger2.error("HttpResponseException while doing backup. HTTP code: ${e.code}, message:${e}")
            // 503 or an "archiveIsLocked" message is rethrown at once, any other error after the
            // commit. The locked exception is recoverable only if the archive already had a
            // current backup when the request failed.
            if (e.code == 503 || e.message?.contains("archiveIsLocked") == true) {
                Logger2.info("Handling 503/archiveIsLocked response while creating a backup")
                if (mobileArchive.currentBackup == null) {
                    Logger2.info("This is the very first request that failed, which is unrecoverable. Aborting the backup.")
                    throw ArchiveIsLockedException("The archive is locked from the server. Unrecoverable error, aborting backup.",
                        false)
                } else {
                    Logger2.info("The backup was already initialized, which makes this error recoverable. Let's show a dashboard card (archive is locked).")
                    throw ArchiveIsLockedException("The archive is locked from the server. Recoverable error, prompting the user to wait.",
                        true)
                }
            }
            interruptedException = e
        }
        // The commit runs whenever a backup resource was created, including after an interruption
        // or a held HTTP error. Statistics stored for this host are then cleared.
        backup?.apply {
            this.commit()
            analyzeResultStorage.deleteBackupStatistics(hostName)
        }
        // Rethrown only after the commit, so an interrupted or failed run keeps its partial backup.
        if (interruptedException != null) {
            throw interruptedException
        }
    }
}
