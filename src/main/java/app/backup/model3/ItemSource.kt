package app.backup.model3

/**
 * Looks an item up by ItemId (null if not found); the result is typed only as Identifiable.
 */
interface ItemSource {
    fun getItem(id: ItemId, refresh: Boolean): Identifiable?
}
