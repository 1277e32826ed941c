/*
 * Tracks which item of one group is selected and reports each selection's mode to the listener.
 */
package settings.ui

class SelectionGroup<T>(
    currentMode: T,
    private val items: List<ModeItem<T>>,
    private val changeListener: (T) -> Unit
) {
    private var selected: ModeItem<T> = items.firstOrNull { it.getMode() == currentMode }
        ?: throw IllegalArgumentException("No item with mode $currentMode")

    fun getSelected(): ModeItem<T> = selected

    fun select(item: ModeItem<*>) {
        // Throws NoSuchElementException for an item from another group; reselecting still
        // notifies.
        this.selected = items.first { item === it }
        changeListener(selected.getMode())
    }
}
