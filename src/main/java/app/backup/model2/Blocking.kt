package app.backup.model2

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

/**
 * Threads that run the blocks of executeBlocking; daemons, so they never hold the process open.
 */
private val blockingExecutor = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "BlockingExecutor").apply { isDaemon = true }
}

/**
 * Runs block on a thread of its own and waits for what it returns. An interrupt of the waiting
 * thread ends the wait (InterruptedException) but not the block itself, and a failure of the block
 * comes back as ExecutionException with that failure as its cause.
 */
@Throws(InterruptedException::class, ExecutionException::class)
fun <T> executeBlocking(block: () -> T): T = blockingExecutor.submit(Callable(block)).get()
