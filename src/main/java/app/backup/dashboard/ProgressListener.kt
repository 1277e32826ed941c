/*
 * BackupDashboard implements these callbacks; onError also takes an isPermissions flag.
 */
package app.backup.dashboard

interface ProgressListener {
    fun onProgress(progress: BackupProgress)
    fun onStart()
    fun onError(throwable: Throwable, isPermissions: Boolean)
    fun onStop()
}
