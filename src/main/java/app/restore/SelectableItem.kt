package app.restore

/**
 * Interface for items which supports selection of them.
 */
interface SelectableItem {
    /** Determines if item is selectable.
     *
     * @return `true` if item is selectable, otherwise - `false`.
     */
    val isSelectable: Boolean
}
