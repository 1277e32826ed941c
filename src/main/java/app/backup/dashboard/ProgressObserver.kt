/*
 * BackupDashboard implements these; onProgress2 receives a BackupProgress, and three methods take
 * a Throwable.
 */
package app.backup.dashboard

interface ProgressObserver {
    fun onProgress2(progress: BackupProgress)
    fun onStart2()
    fun onFailure(throwable: Throwable)
    fun onFinish()
    fun onError(throwable: Throwable)
}
