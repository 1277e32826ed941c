/*
 * Builds the Authorization header pair carrying a JWT as a Bearer token.
 */
package app.network

fun createBearerHeader(jwt: String) = "Authorization" to "Bearer $jwt"
