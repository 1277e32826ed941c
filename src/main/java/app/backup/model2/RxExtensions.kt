/*
 * Small helpers around RxJava and the Maybe types. They block on an Observable until it ends,
 * flatten a sequence of iterables into one list, and wrap a Completable or Single so that start,
 * success, error and disposal are each logged with a caller-given description.
 */
package app.backup.model2

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import logging.Logger2

// Subscribes and rethrows an error reported during subscription
fun <T> Observable<T>.blockingAwait() {
    var error: Throwable? = null
    // Items are ignored. Only the error is kept, and it is thrown after blockingSubscribe returns,
    // so it surfaces on the calling thread.
    blockingSubscribe({}, { error = it })
    error?.let { throw it }
}

/**
 * Order is kept: all of the first iterable, then the next, and so on.
 */
fun <T> Sequence<Iterable<T>>.flattenIterables(): List<T> =
    buildList { for (iterable in this@flattenIterables) addAll(iterable) }

fun Completable.logCompletableAction(actionDescription: String): Completable =
    doOnSubscribe { Logger2.info("Starting $actionDescription") }
        .doOnComplete { logCompletedAction(actionDescription) }
        .doOnError { Logger2.error(it, "Completed with error $actionDescription") }
        .doOnDispose { logDisposedForCompletable(actionDescription) }

private fun logCompletedAction(actionDescription: String) {
    Logger2.info("Completed successfully $actionDescription")
}

private fun logDisposedForCompletable(actionDescription: String) {
    Logger2.info("Disposed $actionDescription")
}

fun <T> Single<T>.logSingleAction(actionDescription: String): Single<T> =
    doOnSubscribe { Logger2.info("Starting $actionDescription") }
        .doOnSuccess { Logger2.info("Completed successfully $actionDescription") }
        .doOnError { Logger2.error(it, "Completed with error $actionDescription") }
        .doOnDispose { logDisposedForSingle(actionDescription) }

private fun logDisposedForSingle(actionDescription: String) {
    Logger2.info("Disposed $actionDescription")
}

fun <T : Any> T?.toMaybe(): Maybe<T> = if (this == null) EmptyMaybe() else ValueResult(this)
