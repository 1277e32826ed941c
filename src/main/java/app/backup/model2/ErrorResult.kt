/*
 * Carries a failure as a Throwable, and throwError rethrows it and never returns.
 */
package app.backup.model2

class ErrorResult<T>(
    val error: Throwable
) : MaybeBase<T>() {
    override fun toString() = error.toString()

    fun throwError(): Nothing {
        throw this.error
    }
}
