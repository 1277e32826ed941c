/*
 * Optional password plus a save flag; the defaults are null and false.
 */
package app.login2

class SavedCredentials(val password: String? = null, val savePassword: Boolean = false)
