/*
 * Lets an item report whether it can currently be selected.
 */
package app.restore

interface Selectable {
    fun isSelectable(): Boolean
}
