package app.backup.model2

/**
 * A null value counts as empty, so map never calls block then.
 */
sealed class Maybe<T> {
    /**
     * Returns contained object when present, or `null` when not present.
     */
    abstract val value: T?

    fun <R> map(block: (T) -> R): Maybe<R> {
        return when (val o = value) {
            null -> EmptyMaybe()
            else -> ValueResult(block(o))
        }
    }
}
