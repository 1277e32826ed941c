package app.network

import app.archive.ResourceOriginStore
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The destination's clients are built on the origin it had then ([baseUrl]); when the stored
 * origin has changed since (a server moved, a computer found under a new address), requests for
 * the old one go to the stored one. Requests for other hosts pass as they are.
 */
class OriginInterceptor(
    private val baseUrl: String,
    private val serverStorage: ResourceOriginStore
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val base = baseUrl.toHttpUrlOrNull()
        val origin = serverStorage.getOrigin()?.toHttpUrlOrNull()
        if (base == null || origin == null || !request.url.sameServer(base) || origin.sameServer(base)) {
            return chain.proceed(request)
        }
        val url = request.url.newBuilder()
            .scheme(origin.scheme)
            .host(origin.host)
            .port(origin.port)
            .build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}

internal fun HttpUrl.sameServer(other: HttpUrl) =
    scheme == other.scheme && host == other.host && port == other.port
