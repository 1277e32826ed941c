/*
 * Lets the adapter ask whether rows should offer the delete icon.
 */
package app.destinations

public interface DestinationListEditor {
  public fun isDestinationEditable(): Boolean
}
