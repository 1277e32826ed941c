/*
 * Reports whether a request URL carries a non-blank jwt query parameter.
 */
package app.network

import okhttp3.Request

fun Request.hasJwtParameter(): Boolean {
    val jwt = url.queryParameter("jwt")
    return jwt != null && jwt.isNotBlank()
}
