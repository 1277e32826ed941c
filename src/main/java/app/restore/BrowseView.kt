package app.restore

/**
 * Interface for views that supports item selection.
 */
interface BrowseView {
    /**
     * Returns `true` if selection mode is active, `false` otherwise.
     */
    val isSelectionMode: Boolean
    /**
     * Returns `true` if something is selected.
     */
    val hasSelection: Boolean

    /**
     * Determines if selecting items is allowed
     * @param isInCategoriesView `true` if the categories view is shown
     */
    fun canSelectItems(isInCategoriesView: Boolean): Boolean
    /**
     * Determines if selecting categories is allowed
     * @param isInCategoriesView `true` if the categories view is shown
     */
    fun canSelectCategories(isInCategoriesView: Boolean): Boolean

    /**
     * Cancels selection mode.
     */
    fun clearSelection(): Boolean

    val isCancelled: Boolean

    /** Apply restore params.
     * @param params restore params.
     */
    fun applyRestoreParams(params: RestoreParams?)

    /**
     * Apply short and full descriptions to views.
     */
    fun setDescription()

    val isUnlocked: Boolean

    /**
     * The restore bar's share: the selection is restored to the phone as a full restore (isUnlocked starts it), and
     * the screen's showFullRestoreResult shares the files the restore reports (shareFiles, shareItems).
     */
    fun share() {
        isUnlocked
    }

    /** The restore bar's select-all and SMS-app-changed actions; screens that offer them override these. */
    fun selectAll() {}

    fun continueRestoreWithChangedSmsPackage() {}
}
