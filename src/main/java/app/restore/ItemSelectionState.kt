/*
 * A contract for items that report whether they can be selected and are selected.
 */
package app.restore

interface ItemSelectionState {
    fun isSelectable(): Boolean
    fun isSelected(): Boolean
}
