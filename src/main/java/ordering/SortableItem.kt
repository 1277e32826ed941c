package ordering

/**
 * An item with a position of its own in a list; app.sort.ValueComparator orders by it.
 */
interface SortableItem {
    val sortOrder: Int
}
