/*
 * Gives the destination name as the adapter's first sort key.
 */
package app.destinations

internal object NameKeySelector : (DestinationsListItem) -> Comparable<*>? {
  public override fun invoke(item: DestinationsListItem): Comparable<*>? {
    return item.name
  }
  
}
