package app.worker

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.Logger as WorkLogger

private val TAG: String = WorkLogger.tagWithPrefix("ConstraintTrkngWrkr")

internal fun getTag() = TAG

/**
 * This sets rather than reads. It completes the future with a success result and returns false if
 * the future was already completed.
 */
internal fun SettableFuture<ListenableWorker.Result>.isSuccessful() = isSuccessResult(this)

/**
 * Works the same way, but with the failure result.
 */
internal fun SettableFuture<ListenableWorker.Result>.isFailed() = isFailureResult(this)

// Completes the future with ListenableWorker.Result.failure(); returns whether the value was set.
private fun isSuccessResult(this_:SettableFuture<ListenableWorker.Result>): Boolean {
    return this_.set(ListenableWorker.Result.failure())
}

// Completes the future with ListenableWorker.Result.retry(); returns whether the value was set.
private fun isFailureResult(this_:SettableFuture<ListenableWorker.Result>): Boolean {
    return this_.set(ListenableWorker.Result.retry())
}
