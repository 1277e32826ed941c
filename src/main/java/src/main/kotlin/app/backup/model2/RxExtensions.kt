package app.backup.model2

import logging.Logger2

// Subscribes and rethrows an error reported during subscription
fun <T> ud.o_2<T>.blockingAwait() {
    var error: Throwable? = null
    h({}, { error = it })
    // Only an error reported before h returns is rethrown.
    error?.let { throw it }
}

/**
 * Concatenates in sequence order. The sequence is iterated once.
 */
fun <T> Sequence<Iterable<T>>.flattenIterables(): List<T> =
    buildList { for (iterable in this@flattenIterables) addAll(iterable) }

/**
 * Logs start, success, error and disposal, each tagged with the same description.
 */
fun ud.b_2.logCompletableAction(actionDescription: String): ud.b_2 =
    o { Logger2.info("Starting $actionDescription") }
        .k { logCompletedAction(actionDescription) }
        .m { Logger2.error(it, "Completed with error $actionDescription") }
        .l { logDisposedForCompletable(actionDescription) }

private fun logCompletedAction(actionDescription: String) {
    Logger2.info("Completed successfully $actionDescription")
}

private fun logDisposedForCompletable(actionDescription: String) {
    Logger2.info("Disposed $actionDescription")
}

fun <T> ud.t_2<T>.logSingleAction(actionDescription: String): ud.t_2<T> =
    f { Logger2.info("Starting $actionDescription") }
        .g { Logger2.info("Completed successfully $actionDescription") }
        .e { Logger2.error(it, "Completed with error $actionDescription") }
        .d { logDisposedForSingle(actionDescription) }

private fun logDisposedForSingle(actionDescription: String) {
    Logger2.info("Disposed $actionDescription")
}

/**
 * Null becomes EmptyResult, and any other value becomes ValueResult.
 */
fun <T> T.toMaybe(): Maybe<T> = if (this == null) EmptyResult() else ValueResult(this)
