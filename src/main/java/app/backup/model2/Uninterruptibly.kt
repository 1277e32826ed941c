package app.backup.model2

/**
 * Runs block with the thread's interrupt flag cleared, so that an interrupt that came earlier does
 * not break it off; the flag is set again afterwards. Returns what block returns.
 */
fun <T> executeUninterruptibly(block: () -> T): T {
    val interrupted = Thread.interrupted()
    try {
        return block()
    } finally {
        if (interrupted) {
            Thread.currentThread().interrupt()
        }
    }
}
