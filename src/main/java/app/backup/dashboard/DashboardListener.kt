/*
 * Callback set implemented by BackupDashboard; only onFailure2 carries a Throwable.
 */
package app.backup.dashboard

interface DashboardListener {
    fun onIdle2()
    fun onFailure2(throwable: Throwable)
    fun onComplete()
}
