package app.connectivity

import app.restore.RestoreParams
import io.reactivex.BackpressureStrategy as a_2
import io.reactivex.Flowable as h_2
import io.reactivex.subjects.BehaviorSubject as b_2
import restore.ItemState
import restore.OperationStatus

/**
 * Keeps the to-be-restored items of every destination and publishes their changes.
 */
class RestoreScheduler<T> {
    private val destinations: MutableMap<String, OperationStatus<T>> = HashMap()
    private val changeSubject: b_2<Map<String, OperationStatus<T>>> = b_2.create()

    /**
     * Schedules restore of [items] into the destination item with the given ID.
     *
     * @param destinationItemId ID of the destination item.
     */
    fun scheduleRestore(destinationItemId: String, items: Set<T>, uiRestoreParams: RestoreParams) {
        // The first schedule for a destination creates its status.
        val status = destinations.getOrPut(destinationItemId) { OperationStatus() }
        val statuses = status.scheduledStates
        // Items already scheduled get their state replaced by the new restore parameters.
        statuses += items.associateWith { ItemState(uiRestoreParams.skipDuplicates, uiRestoreParams.skipDeleted) }
        changeSubject.onNext(destinations)
    }

    fun notifyChanges() {
        changeSubject.onNext(destinations)
    }

    /**
     * Returns items scheduled for each destination, leaving out destinations without items.
     */
    fun getScheduledItems(): Map<String, Map<T, ItemState>> {
        return destinations.mapValues {
            // For keys in both maps the pending state wins.
            it.value.committedStates + it.value.pendingStates
        }.filterValues { it.any() }
    }

    /**
     * Adds the scheduled items that have not failed to the committed ones.
     */
    fun commitPending() {
        // Failed items are never committed; scheduled states are kept, not cleared.
        destinations.values.forEach { status ->
            status.scheduledStates.let { pending ->
                status.failedItems.let { failed ->
                    status.committedItems += pending.keys - failed
                }
            }
        }

        changeSubject.onNext(destinations)
    }

    /**
     * Adds all scheduled items to the failed ones.
     */
    fun retainPending() {
        // Subtracting failed first keeps items that already failed from being added again.
        destinations.values.forEach { status ->
            status.scheduledStates.let { pending ->
                status.failedItems.let { failed ->
                    failed += pending.keys - failed
                }
            }
        }

        changeSubject.onNext(destinations)
    }

    fun addItemsToDestination(destinationItemId: String, items: Set<T>) {
        // Items go into failedItems; an unknown destination throws IllegalStateException instead
        // of being created.
        destinations[destinationItemId]?.let { destination ->
            destination.failedItems += items
        } ?: throw IllegalStateException("Nothing was scheduled for destination item $destinationItemId")
        changeSubject.onNext(destinations)
    }

    fun observeChanges(): h_2<Map<String, OperationStatus<T>>> = changeSubject.toFlowable(a_2.BUFFER)

    fun clearAll() {
        // Subscribers receive the now empty map.
        destinations.clear()
        changeSubject.onNext(destinations)
    }
}
