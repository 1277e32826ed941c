/*
 * Sealed base with no members, extended by PresentMaybe and unrelated to Maybe.
 */
package app.backup.model2

sealed class MaybeBase<T>
