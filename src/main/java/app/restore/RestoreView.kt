package app.restore

import app.backup.dashboard.ProgressData
import com.ralrorel.mobile.ui.ErrorHandler

interface RestoreView : ErrorHandler {
    /**
     * Showing selection mode cab.
     * @param showCab - true if cab was showed, false otherwise.
     */
    fun showSelectionMode(showCab: Boolean)

    /** Apply restore params.
     * @param params restore params.
     */
    fun applyParams(params: RestoreParams)

    /** Shows restore result.
     * @param restored number of restored items.
     * @param isLast if it is last  restore file.
     * @param isCancelled if restore was cancelled.
     */
    fun showResult(restored: Int, isLast: Boolean, isCancelled: Boolean)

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
