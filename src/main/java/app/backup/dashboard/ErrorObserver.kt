package app.backup.dashboard

/**
 * onFatalError accepts a null throwable, but onNonFatalError always receives one.
 */
interface ErrorObserver {
    fun onFatalError(throwable: Throwable?)
    fun onIdle()
    fun onCancel2()
    fun onNonFatalError(throwable: Throwable)
}
