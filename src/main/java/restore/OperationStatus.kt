package restore

/**
 * The restore state of the items of one destination: what is scheduled (with how to restore it),
 * which items have been run (failedItems, whatever their outcome) and which were committed.
 */
class OperationStatus<T> {
    val scheduledStates: MutableMap<T, ItemState> = LinkedHashMap()
    val failedItems: MutableSet<T> = LinkedHashSet()
    val committedItems: MutableSet<T> = LinkedHashSet()

    /** Committed items that have not been run again since. */
    val committedStates: Map<T, ItemState>
        get() = scheduledStates.filterKeys { it in committedItems && it !in failedItems }

    /** Scheduled items that are neither run nor committed. */
    val pendingStates: Map<T, ItemState>
        get() = scheduledStates.filterKeys { it !in committedItems && it !in failedItems }
}
