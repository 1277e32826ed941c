/*
 * Empty Maybe whose value is always null, so map yields another EmptyMaybe.
 */
package app.backup.model2

class EmptyMaybe<T> : Maybe<T>() {
    override val value: T? = null
}
