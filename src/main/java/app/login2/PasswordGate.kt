/*
 * Declares a generic gate that runs an action and returns its result.
 */
package app.login2

interface PasswordGate {
    fun <R> withPassword(silentForPassword: Boolean, action: () -> R): R
}
