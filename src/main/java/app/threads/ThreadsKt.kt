package app.threads

/**
 * Creates a thread that runs [block].
 *
 * @param start [Boolean] If true (default), the thread is started
 * @param daemon [Boolean] If true, the thread is marked as a daemon thread (default is `false`)
 * @param loader [ClassLoader] If not `null`, [Thread.setContextClassLoader] is called
 * @param name [String] If not `null`, [Thread.setName] is called
 * @param priority [Int] If greater than `0`, [Thread.setPriority] is called
 * @param block [Unit] the code run by the thread
 * @return [Thread] which runs [block]
 */
fun startThread(start: Boolean = true,
                daemon: Boolean = false,
                loader: ClassLoader? = null,
                name: String? = null,
                priority: Int = -1,
                block: () -> Unit): Thread {
    val thread = object : Thread() {
        override fun run() {
            block()
        }
    }
    // Properties are set before start because setDaemon throws once the thread is running.
    if (daemon)
        thread.isDaemon = true
    // The default of -1 keeps the inherited priority. Values above Thread.MAX_PRIORITY make
    // setPriority throw.
    if (priority > 0)
        thread.priority = priority
    if (name != null)
        thread.name = name
    if (loader != null)
        thread.contextClassLoader = loader
    // With start false, the caller must call start().
    if (start)
        thread.start()
    return thread
}
