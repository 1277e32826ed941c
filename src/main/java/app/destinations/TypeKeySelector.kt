/*
 * Gives the destination type as the sort key used when names tie.
 */
package app.destinations

internal object TypeKeySelector : (DestinationsListItem) -> Comparable<*>? {
  public override fun invoke(item: DestinationsListItem): Comparable<*>? {
    return item.type
  }
  
}
