/*
 * Attaches the stored JWT to every outgoing OkHttp request. If the URL already has a jwt query
 * parameter, the stored token becomes its value; otherwise it goes in a Bearer Authorization
 * header that replaces any existing one. With no stored token the request passes through
 * untouched.
 */
package app.network

import app.archive.CredentialStore
import okhttp3.Interceptor
import okhttp3.Response

class JwtInterceptor(private val storage: CredentialStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // The token is read on each request, so a newly stored token takes effect at once.
        val jwt = storage.getJwtToken()

        val newRequest = if (jwt.isNullOrEmpty()) {
            originalRequest
        } else {
            if (originalRequest.hasJwtParameter()) {
                val newUrl = originalRequest.url.newBuilder()
                    .setQueryParameter("jwt", jwt)
                    .build()

                originalRequest.newBuilder()
                    .url(newUrl)
                    .build()
            } else {
                val (headerName, headerValue) = createBearerHeader(jwt)
                originalRequest.newBuilder()
                    .header(headerName, headerValue)
                    .build()
            }
        }

        return chain.proceed(newRequest)
    }
}
