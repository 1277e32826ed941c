package app.di

/**
 * A destination that ends its work when it is unlinked: [awaitCompletion] stops its reporting and,
 * unless it is the [last] one, closes its session, waiting a bounded time.
 */
interface CompletionWaiter {
    fun awaitCompletion(last: Boolean)
}
