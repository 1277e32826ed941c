/*
 * A session that keeps a login and a password as a CharArray. It stores them separately or
 * together with platform and from values, and loadPassword reads them back.
 */
package app.auth

interface PasswordAuthSession : AuthSession {

    fun savePassword(login: String, password: CharArray)

    fun saveLogin(login: String)
    fun saveSecret(login: String, password: CharArray)
    fun clearPassword()

    fun saveFullCredentials(login: String, password: CharArray, platform: String, from: String)
    fun loadPassword(): Pair<String, CharArray>?

}
