package app.selection

/** Answers the list adapters whether a row is selected. */
interface SelectedItemsHolder {
    fun isItemSelected(selectableItem: SelectableItem): Boolean

    fun hasSelection(): Boolean
}
