package app.backup.dashboard

/**
 * Both error callbacks receive the throwable that ended the backup.
 */
interface ErrorObserver {
    fun onFatalError(throwable: Throwable)
    fun onIdle()
    fun onCancel2()
    fun onNonFatalError(throwable: Throwable)
}
