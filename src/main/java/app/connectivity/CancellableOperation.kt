/*
 * Runs a block once on a given executor and publishes its outcome through an RxJava AsyncSubject,
 * which emits to subscribers of operationSingle and completable only once publishResult has pushed
 * a value or an error. The caller calls start to submit the block, may call cancelOperation or
 * abortNoNetwork at any time, and calls publishResult once isFinished is true. All state changes
 * are synchronized on the instance; only done is written from the executor thread.
 */
package app.connectivity

import com.ralrorel.mobile.domain.exception.CancelException
import com.ralrorel.mobile.domain.exception.NoSuitableConnectionException
import io.reactivex.subjects.AsyncSubject as a_2
import io.reactivex.Completable as b_2
import io.reactivex.Single as t_2
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

class CancellableOperation<T : Any>(private val block: () -> T) {
    private var future: Future<T>? = null
    /**
     * Set in the task's finally block, so it turns true whether the block returned or threw.
     */
    @Volatile private var done = false
    private var cancelled = false
    private var abortedNoNetwork = false
    private val completionSubject: a_2<T> = a_2.create()
    val operationSingle: t_2<T> = completionSubject.singleOrError()
    val completable: b_2 = operationSingle.ignoreElement()

    @Synchronized
    fun isStarted(): Boolean = future != null

    @Synchronized
    fun isFinished(): Boolean = if (future == null) cancelled else done

    @Synchronized
    fun abortNoNetwork() {
        abortedNoNetwork = true
        // The flag is set first so that publishResult maps the resulting CancellationException to
        // NoSuitableConnectionException.
        cancelOperation()
    }

    @Synchronized
    fun cancelOperation() {
        if (!cancelled && !isFinished()) {
            cancelled = true
            // Passing true interrupts the executor thread if the block is already running.
            future?.cancel(true)
        }
    }

    @Synchronized
    fun publishResult() {
        if (!isFinished()) {
            return
        }

        val f = future

        if (f != null) {
            // If the future does not report done yet, nothing is published.
            if (f.isDone) {
                var e: Throwable? = null
                try {
                    // get() does not block here because isDone was checked; it rethrows the
                    // block's failure wrapped in ExecutionException.
                    completionSubject.onNext(f.get())
                } catch (ex: ExecutionException) {
                    // Unwraps to the exception the block itself threw.
                    e = ex.cause
                } catch (ex: CancellationException) {
                    e = if (abortedNoNetwork) {
                        NoSuitableConnectionException("No suitable network")
                    } else {
                        CancelException("Operation canceled during execution", ex)
                    }
                }


                // The AsyncSubject emits the value stored by onNext only on onComplete.
                if (e == null) {
                    completionSubject.onComplete()
                } else {
                    completionSubject.onError(e)
                }

            }
        } else if (cancelled) {
            // Never started, so no future exists and the cancel is reported directly.
            completionSubject.onError(CancelException("Operation canceled before it was started"))
        }
    }

    @Synchronized
    fun start(executor: ExecutorService) {
        // Submits at most once and never after a cancel.
        if (future == null && !cancelled) {
            future = executor.submit(Callable {
                try {
                    block()
                } finally {
                    done = true
                }
            })
        }
    }
}
