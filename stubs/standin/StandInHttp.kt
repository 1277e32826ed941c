/*
 * Stand-in support: the small HTTP layer (JDK com.sun.net.httpserver) that the stand-in servers
 * for the cloud and the feedback service share (the desktop stand-in answers its platform parts
 * through a CloudStandIn whose url is its own). Not part of the app; see the README's stand-ins.
 */
package standin

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.concurrent.Executors

/** One request as a stand-in received it. */
class Received(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray
) {
    val text: String get() = String(body, Charsets.UTF_8)

    /** The body as JSON, or null when it is not JSON. */
    val json: JsonElement?
        get() = try {
            JsonParser.parseString(text).takeUnless { it.isJsonNull }
        } catch (e: Exception) {
            null
        }

    /** The body as form fields (application/x-www-form-urlencoded). */
    val form: Map<String, String> get() = parseQuery(text)

    fun header(name: String): String? = headers[name.lowercase()]

    /** The token of an "Authorization: Bearer" header, or of a jwt query parameter. */
    val bearer: String?
        get() = header("Authorization")?.removePrefix("Bearer ")?.takeIf { it != header("Authorization") }
            ?: query["jwt"]

    override fun toString() = "$method $path $query"
}

/** An answer of a stand-in. */
class Reply(val status: Int, val body: ByteArray = ByteArray(0), val contentType: String = "application/json",
            val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(json: Any, status: Int = 200) = Reply(status, json.toString().toByteArray())
        fun empty(status: Int = 204) = Reply(status)
        fun bytes(bytes: ByteArray) = Reply(200, bytes, "application/octet-stream")
    }
}

/** A time as the app reads the servers' times (DateFormatter.parseIsoTime): UTC to the millisecond, "2025-03-04T18:30:00.000Z". */
fun isoTime(time: Instant): String = isoTimeFormat.format(time)

private val isoTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

internal fun parseQuery(query: String?): Map<String, String> =
    query.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val key = it.substringBefore('=')
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

/**
 * An HTTP server on 127.0.0.1 at a free port that keeps every request it receives and answers
 * through [handle].
 */
abstract class StandInServer {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Every request received, oldest first. */
    val received: MutableList<Received> = Collections.synchronizedList(mutableListOf())

    /** Base URL, ending with "/". */
    open val url: String get() = "http://127.0.0.1:${server.address.port}/"

    protected abstract fun handle(request: Received): Reply

    fun start(): StandInServer {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> serve(exchange) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        exchange.use {
            val request = Received(
                exchange.requestMethod,
                exchange.requestURI.rawPath,
                parseQuery(exchange.requestURI.rawQuery),
                exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") },
                exchange.requestBody.readBytes()
            )
            received += request
            val reply = try {
                handle(request)
            } catch (e: Exception) {
                Reply.json("""{"message":"${e.javaClass.simpleName}"}""", 500)
            }
            reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            if (reply.body.isEmpty()) {
                exchange.sendResponseHeaders(reply.status, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", reply.contentType)
                exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
                exchange.responseBody.write(reply.body)
            }
        }
    }
}
