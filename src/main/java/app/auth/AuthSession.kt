/*
 * Session operations common to every login flow, implemented in AbstractAuthSession.
 */
package app.auth

interface AuthSession {
    fun logout()
    fun invalidateToken()
    fun isLoggedIn(): Boolean
    fun revokeToken()
}
