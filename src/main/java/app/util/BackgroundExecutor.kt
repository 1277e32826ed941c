/*
 * Runs lambdas on one shared fixed pool with a thread per available processor, created on first
 * use.
 */
package app.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object BackgroundExecutor
{
  private val THREAD_COUNT = Runtime.getRuntime().availableProcessors()
  private val executor: ExecutorService = Executors.newFixedThreadPool(THREAD_COUNT)

  fun execute(task: () -> Unit)
  {
    executor.execute(task)
  }
}
