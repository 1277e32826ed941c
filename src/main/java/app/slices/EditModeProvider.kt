/*
 * Lets list rows ask whether the slices list is in edit mode.
 */
package app.slices

internal interface EditModeProvider {
    fun isEditMode(): Boolean
}
