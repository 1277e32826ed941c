/*
 * A Maybe that holds a present value, which value returns.
 */
package app.backup.model2

class ValueResult<T>(
    val first: T
) : Maybe<T>() {
    override val value get() = first
}
