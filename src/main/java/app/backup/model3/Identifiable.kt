/*
 * Anything carrying an ItemId, the key that ItemSource.getItem takes for lookups.
 */
package app.backup.model3

interface Identifiable {
    val itemId: ItemId
}
