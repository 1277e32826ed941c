/*
 * These scopes are requested both during OAuth sign-in and on token refresh.
 */
package app.auth

val oauthScopes = listOf("openid", "offline_access")
