package app.backups.composite

import t2.MigrationV2LocalInteractor
import app.operation2.TimeInterval
import com.ralrorel.mobile.ui.ErrorHandler

/**
 * View contract for the destinations screen. Error display comes from ErrorHandler.
 */
interface DestinationsView : ErrorHandler {

    fun dismiss()

    /**
     * isForce defaults to false, so callers may omit it.
     */
    fun disableButton(text: String, isForce: Boolean = false)

    fun showButtonLabel(text: String)

    fun showDestinations(destinations: MutableList<DestinationItem>)

    fun showLoading()

    fun showSuccess()

    fun showDestinationError(error: String)

    fun hideProgress()

    fun showPauseOptions()

    fun showRemovingDestination(id: String)

    fun hideDialog()

    fun showMenu()

    fun showConnectionWarning()

    fun showDestinationItem(destinationTransferItem: DestinationItem)

    fun showDeprecatedAppDialog(appId: MigrationV2LocalInteractor.MigratedApp)

    fun showDestinationTitle(title: String)

    fun setRefreshing(refreshing: Boolean)

    fun showPausedUntil(pausedUntil: String)

    fun showResumeOptions()

    fun showBackupStarted()

    fun showDestinationName(destinationName: String)

    fun showBackupInfo(interval: TimeInterval, status: String)

    /**
     * Enables or disables a single destination, found by its id.
     */
    fun setDestinationEnabled(id: String, enabled: Boolean)

    fun showNoConnection()

    fun showNavigation()

    fun showMeteredWarning()

    fun showRetryButton()

    fun showEmptyState()

    fun showCancelled()
}
