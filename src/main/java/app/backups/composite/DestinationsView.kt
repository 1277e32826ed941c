/*
 * Declares the callbacks that a backup destinations screen receives: delivery of list items,
 * loading and job-state notices, per-destination progress and status messages addressed by
 * destination id, and dialogs for connection, quota, permission, battery and app-migration cases.
 * It extends ErrorHandler, so implementers must also meet that contract.
 */
package app.backups.composite

import t2.MigrationV2LocalInteractor
import app.operation2.TimeInterval
import com.ralrorel.mobile.ui.ErrorHandler

interface DestinationsView : ErrorHandler {

    fun showItems(compositeBackupsListItems: List<DestinationItem>)

    fun hideLoading()

    fun onJobsChanged()

    fun onProcessIdle()

    /**
     * The id is nullable here and in the two progress calls, unlike the later per-destination
     * notices.
     */
    fun setCardInProgress(destinationId: String?, value: Boolean)

    fun showProgress(destinationId: String?)

    fun hideProgress(destinationId: String?)

    fun showPauseDialog(compositeBackupsListItem: DestinationItem)

    fun showBackupAbsent(pauseType: TimeInterval, destinationId: String)

    fun onBackupCancelled(destinationId: String)

    fun showCancelUnavailable(destinationId: String)

    fun showBackupQueued()

    fun showRelogin(destinationId: String, value: Boolean)

    fun showLocalDestinationDisconnected(destinationId: String)

    fun showAccountBlocked(destinationId: String)

    fun showArchiveLocked(destinationId: String)

    fun showArchiveRemoved()

    fun showUnauthorizedInfo()

    fun showNoSuitableConnection()

    fun showStorageQuotaExceeded(refreshing: Boolean)

    fun showDeviceQuotaExceeded()

    fun showServerError()

    fun showErrorInfo()

    fun showMissingPermissions()

    fun showBatteryOptimizationDialog()

    fun showAutoResetDialog()

    fun onAutoResetChecked()

    fun onContinuousBackupDisabled()

    fun showDeprecatedAppDialog(detectedDeprecatedApp: MigrationV2LocalInteractor.MigratedApp)
}
