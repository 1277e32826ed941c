package analysis

import android.content.Context
import app.attendee.CalendarEventLoader
import app.attendee.CalendarRepository
import com.ralrorel.mobile.domain.storage.NoDestinationItemException
import com.ralrorel.mobile.providers.util.ResourceRetrievalException
import app.contacts2.ContactStore
import app.contacts2.GroupStore
import app.di.DestinationWithStats
import app.backup.model2.LocaleManager
import logging.Logger2
import app.media2.PhotoMediaSource
import app.media2.VideoResourceProvider
import app.messages.threads.SmsLoader
import app.messages.threads.ThreadRetriever
import io.reactivex.Observable as o_2
import kotlin.concurrent.thread

class ResourceAnalyzer constructor(private val context: Context,
                                   private val analyzerStorage: DestinationResourceStore) {
    /**
     * Computed once, on first use in a contact selector on the analyzer thread; the configured
     * country is used only when detection returns null.
     */
    private val tag by lazy {
        LocaleManager.run {
            detectCountryCode(context) ?: getConfiguredCountry(context)
        }
    }
    /**
     * Keyed by destination item id, with at most one tracker per item; every access holds lock.
     */
    private val trackers = HashMap<String, ResourceAnalysis>()

    private val lock = Object()

    private val hasUnfinishedTrackers: Boolean
        get() = synchronized(lock) { trackers.values.any { !it.isFinished() } }

    private fun collectTrackers(type: ResourceType): Map<DestinationWithStats, Pair<ResourceAnalysis, Set<String>>> {
        return synchronized(lock) {
            trackers.values
                    .filter {
                        type in it.allResources
                                && (AssociatedTypes.associatedTypes[type]?.let { associated -> associated in it.analyzedResources } != false)
                    }
                    .associate {
                        val associatedIds = AssociatedTypes.associatedTypes[type]?.let { associated ->
                            try {
                                analyzerStorage.getResourceIds(it.item, associated)
                            } catch (e: NoDestinationItemException) {
                                it.fail(e)
                                emptySet()
                            }
                        } ?: emptySet()
                        it.item to Pair(it, associatedIds)
                    }.filterValues { !it.first.isFinished() }
        }
    }

    fun cancel(destinationItemId: String) {
        synchronized(lock) { trackers[destinationItemId]?.cancel() }
    }

    fun analyze(destinationSet: Iterable<DestinationWithStats>,
                resourceTypes: Set<ResourceType>): Map<String, o_2<AnalysisProgress>> {
        Logger2.debug("Analyze called for $destinationSet, types to analyze: $resourceTypes")
        return synchronized(lock) {
            // Add/replace resources to analyze. An unfinished tracker that already analyzes
            // the same resource types is kept.
            destinationSet.forEach { destinationItem ->
                val existingTracker = trackers[destinationItem.id]
                if (existingTracker != null
                        && existingTracker.resourcesToAnalyze == resourceTypes
                        && !existingTracker.isFinished()) {
                    Logger2.info("Destination item $destinationItem is already analyzing these resources and isn't done yet. Skipping.")
                } else {
                    // Replacing a tracker cancels the old one, so its subscribers see it end.
                    existingTracker?.cancel()
                    val newTracker = ResourceAnalysis(destinationItem, resourceTypes)
                    trackers[destinationItem.id] = newTracker
                    Logger2.info("Created a new tracker for $destinationItem")

                    // Remove this tracker from the map, unless it has been replaced.
                    newTracker.progressSubject.doFinally {
                        synchronized(lock) {
                            // Identity check: a replaced tracker finishing later must not remove
                            // its successor.
                            if (trackers[destinationItem.id] === newTracker) {
                                trackers.remove(destinationItem.id)
                            }
                        }
                    }.subscribe()
                    analyzerStorage.addResourceTypes(destinationItem, resourceTypes)
                }
            }

            if (hasUnfinishedTrackers) {
                // Wakes the analyzer thread blocked in wait().
                lock.notifyAll()
            }

            // Includes every tracked item, not only the ones passed in this call.
            trackers.mapValues { it.value.progressSubject }
        }
    }

    init {
        thread(name = "AnalyzerThread") {
            // Never exits; kotlin's thread() is non-daemon by default.
            while (true) {
                synchronized(lock) {
                    // Looping guards against spurious wakeups; wait() releases lock so analyze()
                    // and cancel() can proceed.
                    while (!hasUnfinishedTrackers) {
                        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
                        (lock as Object).wait()
                    }

                    Logger2.info("Resuming analyzing resources")

                    // Remove finished trackers.
                    trackers.values.removeAll { it.isFinished() }
                }

                // Iterate in the order defined in ResourceType.
                for (type in ResourceType.values()) {
                    // Trackers that have analyzed nothing yet show on their dashboard that the
                    // analysis has started.
                    synchronized(lock) { trackers.values.forEach { it.finishIfEmpty() } }
                    // Types with no eligible tracker are skipped until the next pass.
                    val activeTrackers = collectTrackers(type).takeUnless { it.isEmpty() } ?: continue
                    val trackersById = activeTrackers.mapValues { it.value.first }
                    val resourceIdsById = activeTrackers.mapValues {
                        // Stored ids must be numeric strings; toLong throws otherwise.
                        it.value.second.mapTo(mutableSetOf(), String::toLong)
                    }
                    Logger2.info("Analysis for $type started")
                    val loader = when (type) {
                        ResourceType.CONTACT -> {
                            AnalysisOperation(
                                    context,
                                    analyzerStorage,
                                    trackersById,
                                    ContactStore) { destinationItem, loadedResource ->
                                if (!isContactAnalyzed(loadedResource, resourceIdsById.getValue(destinationItem))) {
                                    null
                                } else {
                                    destinationItem.getContactSerializer().call(loadedResource, tag)
                                }
                            }
                        }
                        ResourceType.CONTACT_GROUP -> {
                            AnalysisOperation(
                                    context,
                                    analyzerStorage,
                                    trackersById,
                                    GroupStore) { destinationItem, loadedResource ->
                                destinationItem.getGroupSerializer().call(loadedResource)
                            }
                        }
                        ResourceType.MESSAGE -> {
                            AnalysisOperation(
                                    context,
                                    analyzerStorage,
                                    trackersById,
                                    SmsLoader) { destinationItem, loadedResource ->
                                if (!isMessageAnalyzed(loadedResource, resourceIdsById.getValue(destinationItem))) {
                                    null
                                } else {
                                    destinationItem.getMessageSerializer().call(loadedResource)
                                }
                            }
                        }
                        ResourceType.MESSAGE_THREAD -> {
                            AnalysisOperation(
                                    context,
                                    analyzerStorage,
                                    trackersById,
                                    ThreadRetriever) { destinationItem, loadedResource ->
                                destinationItem.getThreadSerializer().call(loadedResource)
                            }
                        }
                        ResourceType.CALENDAR -> {
                            AnalysisOperation(
                                    context,
                                    analyzerStorage,
                                    trackersById,
                                    CalendarRepository) { destinationItem, loadedResource ->
                                destinationItem.getCalendarSerializer().call(loadedResource)
                            }
                        }
                        ResourceType.CALENDAR_EVENT -> {
                            AnalysisOperation(
                                    context,
                                    analyzerStorage,
                                    trackersById,
                                    CalendarEventLoader) { destinationItem, loadedResource ->
                                if (!isEventAnalyzed(loadedResource, resourceIdsById.getValue(destinationItem))) {
                                    null
                                } else {
                                    destinationItem.getEventSerializer().call(loadedResource)
                                }
                            }
                        }
                        ResourceType.PHOTO -> {
                            AnalysisOperation(
                                    context,
                                    analyzerStorage,
                                    trackersById,
                                    PhotoMediaSource) { destinationItem, loadedResource ->
                                destinationItem.getMediaSerializer().call(loadedResource)
                            }
                        }
                        ResourceType.VIDEO -> {
                            AnalysisOperation(
                                    context,
                                    analyzerStorage,
                                    trackersById,
                                    VideoResourceProvider) { destinationItem, loadedResource ->
                                destinationItem.getMediaSerializer().call(loadedResource)
                            }
                        }
                    }
                    try {
                        // Runs outside lock, so new trackers or cancels may arrive during loading.
                        loader.analyze()
                        Logger2.info("Analysis for $type finished")
                        synchronized(lock) {
                            trackersById.values.forEach { it.markResourceAnalyzed(type) }
                        }
                    } catch (e: ResourceRemovedException) {
                        // Try again.
                        Logger2.warn(e, "Detected a deleted resource, analysis for $type will be attempted again")
                    } catch (e: ResourceRetrievalException) {
                        // One retrieval failure fails every tracker in this batch, not just one
                        // item.
                        synchronized(lock) { trackersById.values.forEach { it.fail(e) } }
                    }
                }
                Logger2.info("Everything has been analyzed, pausing analyzing resources")
            }
        }
    }
}
