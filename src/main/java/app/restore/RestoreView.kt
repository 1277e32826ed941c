package app.restore

import app.backup.dashboard.ProgressData
import com.ralrorel.mobile.ui.ErrorHandler

/**
 * The main screen as the browse screens and the main presenter drive it: selection mode and its
 * restore buttons, restore progress, loading.
 */
interface RestoreView : ErrorHandler {
    /**
     * Showing selection mode (the restore buttons).
     * @param selectionMode - true if selection mode is on, false otherwise.
     */
    fun setSelectionMode(selectionMode: Boolean)

    /** Apply restore params.
     * @param params restore params.
     */
    fun applyParams(params: RestoreParams)

    /** Updates the restore buttons: the selected count, whether sharing is offered, whether the
     * button downloads rather than restores.
     */
    fun updateCounters(count: Int, shareVisible: Boolean, download: Boolean)

    /** Leaves selection mode. */
    fun closeSelection()

    /**
     * Updates restore progress.
     */
    fun updateProgress(progressData: ProgressData?)

    fun setLoading(flag: Boolean)

    fun hideProgress()

    fun showProgress()

    /**
     * Unlike applyParams, this accepts null params.
     */
    fun showParams(params: RestoreParams?)

    /**
     * Used to notify view about cancelling current operation
     */
    fun onCancelled()
}
