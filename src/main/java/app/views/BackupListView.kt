/*
 * Extends DestinationLoginView with the screen operations of the backup list, covering messages,
 * errors, empty states and progress.
 */
package app.views

import app.destination.login.DestinationLoginView

/**
 * View for the backup list screen.
 */
interface BackupListView : DestinationLoginView {
    fun showMessage2(loadingMessage: String)
    fun showError(error: Throwable)
    fun showMinimumSize(minSize: Int?)
    fun showNoBackups()
    fun showEmptyState()
    fun hideProgress()
    fun close()
}
