package app.network

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

/**
 * The logging interceptor of the app's HTTP clients: writes each call to [logger], with secrets
 * masked by [matcher] (URL query parameters, headers, request and response bodies). Bodies are
 * written only for the [contentTypes] given ("type/subtype"); how much is written depends on
 * [level].
 */
class ArchiveProvider(
    private val contentTypes: Set<String>,
    val matcher: LogRedactor,
    private val logger: (String) -> Unit
) : Interceptor {

    enum class Level {
        /** Nothing is written. */
        NONE,
        /** Request and response lines. */
        BASIC,
        /** Lines and headers. */
        HEADERS,
        /** Lines, headers and bodies. */
        BODY
    }

    @Volatile
    var level: Level = Level.NONE

    override fun intercept(chain: Interceptor.Chain): Response {
        val level = level
        val request = chain.request()
        if (level == Level.NONE) {
            return chain.proceed(request)
        }

        val url = matcher.redactUrl(request.url)
        logger("--> ${request.method} $url")
        if (level >= Level.HEADERS) {
            logHeaders(matcher.redactQueryHeaders(request.headers.toMultimap()))
        }
        if (level == Level.BODY && isLogged(request.body?.contentType()?.let { "${it.type}/${it.subtype}" })) {
            val body = matcher.redactRequestBody(request)
                ?: request.body?.let { Buffer().apply { it.writeTo(this) } }
            body?.let { logger(it.readUtf8()) }
        }

        val start = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            logger("<-- HTTP FAILED: $e")
            throw e
        }
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
        logger("<-- ${response.code} ${response.message} $url (${tookMs}ms)")
        if (level >= Level.HEADERS) {
            logHeaders(matcher.redactResponseHeaders(response.headers.toMultimap()))
        }
        if (level == Level.BODY) {
            logResponseBody(request, response)
        }
        return response
    }

    private fun isLogged(contentType: String?) = contentType != null && contentType in contentTypes

    private fun logHeaders(headers: Map<String, List<String>>) {
        headers.forEach { (name, values) -> values.forEach { logger("$name: $it") } }
    }

    // The body is peeked, so the caller still reads it whole.
    private fun logResponseBody(request: Request, response: Response) {
        val mediaType = response.body?.contentType() ?: return
        if (!isLogged("${mediaType.type}/${mediaType.subtype}")) return
        val text = response.peekBody(MAX_LOGGED_BODY).string()
        logger(matcher.redactResponseBody(request, text) ?: text)
    }

    companion object {
        private const val MAX_LOGGED_BODY = 256L * 1024
    }
}
