/*
 * Lists what the presenter can ask of the screen: list, progress, dialog, errors and leaving.
 */
package app.backup.found

import com.ralrorel.mobile.ui.ErrorHandler

/**
 * The presenter calls these through viewState; the error reporting used in subscribers comes from
 * ErrorHandler.
 */
interface BackupFoundView : ErrorHandler {
    fun restoreBackupList()
    fun showBackups(backupFoundListItems: List<BackupFoundListItem>)
    fun showEmptyState()
    fun showDeleteBackupDialog()
    fun hideProgress()
    fun showProgress()
    fun showDeleteError()
    fun onNextClicked()
}
