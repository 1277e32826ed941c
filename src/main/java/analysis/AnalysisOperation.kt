/*
 * Compares what the provider currently reports against what analyzerStorage holds for each
 * destination, and stores the differences pack by pack. During the scan, each resource is looked
 * up in every destination that is still unfinished and is classed as new, changed or unchanged.
 * Every 256 resources, or when the source runs out, the pack is written through putChangeSets.
 * Stored items that isPresent rejects then become DeletedItem packs. The trackers get progress
 * updates throughout, and any destination whose tracker reports finished is left out of later
 * work.
 */
package analysis

import android.content.Context
import com.ralrorel.mobile.domain.storage.NoDestinationItemException
import com.ralrorel.mobile.providers.util.ResourceRetrievalException
import app.di.DestinationWithStats
import items.AddedItem
import items.BaseItem
import items.DeletedItem
import kotlin.NoWhenBranchMatchedException
import logging.Logger
import app.media2.MediaStoreItem
import app.database.cursor.CursorSource
import app.database.cursor.Identifiable
import app.database.cursor.ResourceHandler
import app.database.cursor.ResourceLoader
import java.util.Locale

internal class AnalysisOperation<IdT : Comparable<IdT>, ResourceT : Identifiable<IdT>>(
    private val context: Context,
    private val analyzerStorage: DestinationResourceStore,
    destinationsAndTrackers: Map<DestinationWithStats, ResourceAnalysis>,
    private val provider: ResourceHandler<IdT, ResourceT>,
    private val validatingAnalyzedResourceCreator: (DestinationWithStats, ResourceT) -> AddedItem<IdT>?,
) {

    /**
     * The order of the map's keys is kept, so destinations are scanned and reported in that order.
     */
    private val destinations = destinationsAndTrackers.keys.toList()
    private val trackers = destinationsAndTrackers.toMap()

    /**
     * Accounts for one processed resource that needed creation: it advances startTime and
     * currentResource, and counts it in both maxSize and itemsDone.
     */
    private inline fun trackResource(destination: DestinationWithStats, resourceType: ResourceType) =
        trackers.getValue(destination).transferTo(destination, resourceType) { progress, statistics ->
            progress.startTime += 1
            progress.currentResource = resourceType.resourceKind
            statistics.maxSize += 1
            statistics.itemsDone += 1
        }

    /**
     * Keeps only the entries whose tracker is not finished, in their original order. getValue
     * throws if a destination has no tracker.
     */
    private inline fun <T> Map<DestinationWithStats, T>.filterUnfinished(): Map<DestinationWithStats, T> =
        filterNotTo(LinkedHashMap()) { trackers.getValue(it.key).isFinished() }

    private fun isPresent(id: IdT): Boolean = provider.existsOnDevice(context, id)

    /**
     * For the ResourceLoader path: loads every changed id collected in the pack in one pass, then
     * builds the AddedItems for each destination into result.
     */
    private fun loadResources(
        idsByDestination: Map<DestinationWithStats, Set<IdT>>,
        loader: ResourceLoader<IdT, ResourceT>,
        result: MutableMap<DestinationWithStats, MutableList<AddedItem<IdT>>>
    ) {
        // A single set, so an id changed for several destinations is loaded only once.
        val presentResourceIds = idsByDestination.values.flatten().toSet()

        val readItems = HashMap<IdT, ResourceT>()

        // For example, with a batchSize of 100, a pack of 40 distinct ids is queried by id, but
        // 150 ids are read unfiltered through ResourceIdIterator.
        val queryByIds = presentResourceIds.size <= loader.batchSize
        loader.loadByIds(context, if (queryByIds) presentResourceIds else null).let { loaded ->
            val iterator = if (queryByIds) {
                loaded
            } else {
                // More ids than the loader's batch size: loaded without an id filter
                ResourceIdIterator(loaded, presentResourceIds)
            }
            // The finally closes the iterator even if reading fails partway.
            try {
                while (iterator.hasNext()) {
                    val resource = iterator.next()
                    readItems[resource.id] = resource
                }
            } finally {
                iterator.close()
            }
        }

        idsByDestination.forEach { (destination, ids) ->
            val list = ArrayList<AddedItem<IdT>>()

            ids.forEach { id ->
                val resource = readItems[id] ?: throw ResourceRemovedException(id.toString())
                var result: AddedItem<IdT>? = null
                try {
                    result = validatingAnalyzedResourceCreator(destination, resource)
                } catch (exception: ResourceRetrievalException) {
                    Logger.logException(exception, "Unable to read resource. $resource, cause: ${exception.cause}")
                } finally {
                    // Progress advances even when creation throws or returns null. Exceptions
                    // other than ResourceRetrievalException still propagate after this runs.
                    trackResource(destination, loader.createSaveAction())
                }
                if (result != null) {
                    list += result
                }
            }

            // Replaces any list already stored for this destination.
            result[destination] = list
        }
    }

    /**
     * Concatenates the added/modified list and the removed list of each destination and hands them
     * to storage as one change set.
     */
    private fun putChangeSets(
        presentResourceIds: Set<IdT>,
        analyzedResources: Map<DestinationWithStats, List<BaseItem<IdT>>>,
        removedResources: Map<DestinationWithStats, List<BaseItem<IdT>>>,
        type: ResourceType,
        pack: Int
    ) {
        val mergedMap = HashMap<DestinationWithStats, List<BaseItem<IdT>>>()

        (analyzedResources.keys.plus(removedResources.keys)).forEach {
            val analyzed = analyzedResources[it]
            val removed = removedResources[it]

            Logger.log(
                "Destination $it resourceType: $type, pack number:$pack changes: ${analyzed?.size ?: 0} added/modified, ${removed?.size ?: 0} removed"
            )

            val merged = (if (removed != null) {
                if (analyzed != null) {
                    analyzed.plus(removed)
                } else {
                    removed
                }
            } else {
                analyzed
            })
            if (merged != null) {
                mergedMap[it] = merged
            }
        }

        mergedMap.forEach { (destination, items) ->
            Logger.log(
                "putChangeSet: resourceType=$type, pack number:$pack, analyzedResources=${items.size}, presentResourceIds=${presentResourceIds.size}"
            )

            try {
                // pack == 1 marks the first pack of the run.
                analyzerStorage.putResources(destination, type, items, presentResourceIds, pack == 1)
            } catch (e: NoDestinationItemException) {
                // Only this destination fails. The other destinations are still stored, and later
                // filterUnfinished calls drop the failed one.
                trackers.getValue(destination).fail(e)
            }
        }
    }

    fun analyze() {
        Logger.log("Analyze: ${provider.createSaveAction()}")
        // Counters keyed by destination id. They are used only for the closing log line.
        val storedCount: MutableMap<String, Long> = destinations.map { it.id }.associateWith { 0L }.toMutableMap()
        val addedCount: MutableMap<String, Long> = destinations.map { it.id }.associateWith { 0L }.toMutableMap()
        val deletedCount: MutableMap<String, Long> = destinations.map { it.id }.associateWith { 0L }.toMutableMap()

        // A snapshot of the stored items, taken once before the scan. It is keyed by id and used
        // both for matching and for the deletion pass.
        val destinationDataMap: Map<DestinationWithStats, Map<IdT, ResourceItem<IdT>>> =
            destinations.associateWith { analyzerStorage.loadResources(it, provider.createSaveAction()) }
        for (i in destinationDataMap) {
            val id = i.key.id
            storedCount[id] = (storedCount[id] ?: 0L) + i.value.values.size
        }

        val presentResourceIds = HashSet<IdT>()
        val matchedMediaStoreIds = HashSet<IdT>()
        var workingPacketNumber = 1

        // A CursorSource validates each changed resource right away. A ResourceLoader only
        // collects the changed ids and loads them in bulk when the pack is flushed.
        val processDependingOnLoader: Boolean
        val source = when (provider) {
            is CursorSource<*, *> -> {
                processDependingOnLoader = false
                val cursorFactory = @Suppress("UNCHECKED_CAST") (provider as CursorSource<IdT, ResourceT>)
                cursorFactory.openIterator(context)
            }
            is ResourceLoader<*, *> -> {
                processDependingOnLoader = true
                (provider as ResourceLoader<IdT, ResourceT>).loadAll(context)
            }
            else -> throw NoWhenBranchMatchedException()
        }

        val destinationWithChangesMap = HashMap<DestinationWithStats, MutableSet<IdT>>()
        val analyzedResources = HashMap<DestinationWithStats, MutableList<AddedItem<IdT>>>()
        var packetSize = 0
        var presentCount = 0
        source.use { iterator ->
            destinations.forEach {
                // Every destination's expected total is raised by the source's count before any
                // item is read.
                trackers.getValue(it).transferTo(it, provider.createSaveAction()) { progress, statistic ->
                    val count = iterator.count.toLong()
                    statistic.itemsTotal += count
                    progress.endTime += count
                }
            }
            // An empty source still goes through one pass so that an empty pack gets stored
            var isRowCountZero = iterator.count == 0
            // A non-zero count with an empty iterator falls back to the single empty pass.
            if (!isRowCountZero && !iterator.hasNext()) {
                Logger.logProblem(
                    "There is a problem with reading of resources from ${provider.createSaveAction()}. " +
                        "Count of resources: ${iterator.count} but its iterator is empty. " +
                        "This pack of resources will be processed as empty but the problem should be investigated."
                )
                isRowCountZero = true
            }
            // Runs once per resource, or exactly once when the source is empty.
            while (iterator.hasNext() || isRowCountZero) {

                // Checked again for every resource. Returning here leaves analyze entirely,
                // skipping the deletion pass and the final log; use still closes the source.
                val remainingDestinations = destinationDataMap.filterUnfinished()
                if (remainingDestinations.isEmpty()) {
                    return // no need to do analyze
                }

                if (!isRowCountZero) {
                    val resource = iterator.next()

                    presentResourceIds.add(resource.id)
                    presentCount++

                    remainingDestinations.forEach { (destination, items) ->
                        var item = items[resource.id]

                        // Fall back to the id relative to the media store root
                        if (item == null) {
                            // For example, with a root path of /sdcard and an id of
                            // /sdcard/DCIM/A.jpg, the lookup key becomes dcim/a.jpg, lowercased
                            // using the default locale.
                            if (resource is MediaStoreItem) {
                                @Suppress("UNCHECKED_CAST")
                                val mediaId = resource.id.removePrefix(resource.root.path.absolutePath).removePrefix("/")
                                    .lowercase(Locale.getDefault()) as IdT
                                item = items[mediaId]
                                if (item != null) {
                                    matchedMediaStoreIds.add(mediaId)
                                }
                            }
                        }

                        // A resource that is not stored, or whose stored hash differs from its
                        // version, is counted as added for this destination.
                        if (item == null || item.hash != resource.version) {
                            addedCount[destination.id] = (addedCount[destination.id] ?: 0L) + 1
                            if (processDependingOnLoader) {
                                destinationWithChangesMap.getOrPut(destination) { HashSet() } += resource.id
                            } else {
                                try {
                                    val result = validatingAnalyzedResourceCreator(destination, resource)
                                    if (result != null) {
                                        analyzedResources.getOrPut(destination) { ArrayList() } += result
                                    }
                                } catch (exception: ResourceRetrievalException) {
                                    Logger.logException(exception, "Unable to read resource. $resource, cause: ${exception.cause}")
                                }
                                trackResource(destination, provider.createSaveAction())
                            }
                        } else {
                            // An unchanged resource only advances itemsDone. Unlike trackResource,
                            // it does not touch maxSize.
                            trackers.getValue(destination).transferTo(destination, provider.createSaveAction()) { progress, statistics ->
                                progress.startTime += 1
                                progress.currentResource = provider.createSaveAction().resourceKind
                                statistics.itemsDone += 1
                            }
                        }
                    }
                }

                ++packetSize
                // The pack is flushed after 256 resources or at the end of the source. An empty
                // source therefore still flushes pack 1.
                if (packetSize == 256 || !iterator.hasNext()) {
                    // Gives every destination an empty removed list. Through putChangeSets, this
                    // makes sure each unfinished destination receives a putResources call for
                    // every pack, even a pack with no changes.
                    val emptyDeletedSet = destinationDataMap.mapValues { emptyList<BaseItem<IdT>>() }
                    if (provider is ResourceLoader<*, *>) {
                        loadResources(
                            destinationWithChangesMap.filterUnfinished(),
                            provider as ResourceLoader<IdT, ResourceT>,
                            analyzedResources
                        )
                    }
                    // Storage is skipped once every tracker has finished.
                    val unfinishedResources = trackers.values.any { !it.isFinished() }

                    if (unfinishedResources) {
                        putChangeSets(presentResourceIds,
                            analyzedResources.filterUnfinished(),
                            emptyDeletedSet.filterUnfinished(),
                            provider.createSaveAction(), workingPacketNumber)
                    }
                    workingPacketNumber += 1
                    // presentResourceIds holds only the ids of the current pack.
                    presentResourceIds.clear()
                    matchedMediaStoreIds.clear()
                    destinationWithChangesMap.clear()
                    analyzedResources.clear()
                    packetSize = 0
                }

                isRowCountZero = false
            }
        }

        // Destinations that finished during the scan take no part in the deletion pass.
        val remainingDestinations = destinationDataMap.filterUnfinished()
        if (remainingDestinations.isEmpty()) {
            return // no need to do analyze
        }

        val deletedItemsByDestination = LinkedHashMap<DestinationWithStats, MutableList<BaseItem<IdT>>>()

        packetSize = 0
        // Deletion packs continue the numbering of the scan packs: only the first pack of the scan
        // clears what an earlier analysis stored for the type.
        var deletedPacketNumber = workingPacketNumber

        // Adds each list's size to maxItems and then stores the deletions as removed items, with
        // an empty set of present ids.
        fun reportChanges(changes: Map<DestinationWithStats, List<BaseItem<IdT>>>) {
            changes.forEach { (destination, list) ->
                trackers.getValue(destination).transferTo(destination, provider.createSaveAction()) { _, statistics ->
                    statistics.maxItems += list.size
                }
            }

            val unfinishedResources = trackers.values.any { !it.isFinished() }
            if (unfinishedResources) {
                putChangeSets(
                    emptySet(),
                    emptyMap(),
                    changes.filterUnfinished(),
                    provider.createSaveAction(),
                    deletedPacketNumber,
                )
            }
        }

        // Every stored item is checked against the device through provider.existsOnDevice.
        remainingDestinations.forEach { (destination, items) ->
            items.forEach { (id, item) ->
                if (!isPresent(item.id)) {
                    deletedCount[destination.id] = (deletedCount[destination.id] ?: 0L) + 1
                    deletedItemsByDestination.getOrPut(destination) { ArrayList() } += DeletedItem(
                        id,
                        provider.createSaveAction(),
                        item.serverItemId
                    )
                    // packetSize counts only deletions here, so one pack can span several
                    // destinations.
                    ++packetSize
                }

                // This is checked after every stored item, so a pack is flushed as soon as it
                // reaches 256 deletions.
                if (packetSize == 256) {
                    reportChanges(deletedItemsByDestination)

                    // For example, a scan of 300 resources stores packs 1 and 2, so deletions
                    // start at pack 3.
                    ++deletedPacketNumber
                    deletedItemsByDestination.clear()
                    packetSize = 0
                }
            }
        }

        // Flushes the remainder. If nothing is left, the empty map produces no storage calls.
        reportChanges(deletedItemsByDestination)

        // Reached only when at least one destination stayed unfinished through both passes.
        Logger.log("Analyze: ${provider.createSaveAction()} finished. " +
            "stored:${storedCount}" +
            ", present:${presentCount}" +
            ", added:${addedCount}" +
            ", deleted:${deletedCount}"
        )
    }
}
