/*
 * Process-wide count of running operations. Callers change it through the shared AtomicInteger,
 * and isRunning reports whether it is above zero.
 */
package app.operation

import logging.Logger2
import java.util.concurrent.atomic.AtomicInteger

object OperationTracker {
    private val runningCount = AtomicInteger(0)

    fun isRunning(): Boolean = (runningCount.get() > 0).also {
        Logger2.debug("Is running operation: [$it]")
    }

    fun getRunningCount(): AtomicInteger = runningCount
}
