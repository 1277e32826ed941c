/*
 * Callback set implemented by BackupDashboard; two of its four methods receive a Throwable.
 */
package app.backup.dashboard

interface CompletionListener {
    fun onCancel()
    fun onFatal(throwable: Throwable)
    fun onWarning(throwable: Throwable)
    fun onDone()
}
