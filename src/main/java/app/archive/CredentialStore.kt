/*
 * Declares storage for a login, a password, JWT and refresh tokens and a sign-in method that is
 * either OAuth or password, plus two ways of clearing stored values.
 */
package app.archive

interface CredentialStore {
    fun clear()
    fun clearCredentials()

    fun setLogin(login: String?)
    fun getLogin(): String?

    fun setPassword(password: CharArray?)
    fun getPassword(): CharArray?

    fun setRefreshToken(token: String)
    fun getRefreshToken(): String?

    fun setJwtToken(token: String)
    fun getJwtToken(): String?

    fun saveTokens(jwt: String, refreshToken: String)
    fun setOauthMethod()
    fun setPasswordMethod()
    fun isOauth(): Boolean
    fun isPasswordMethod(): Boolean
}
