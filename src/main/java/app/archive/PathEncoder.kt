/*
 * URL-encodes each slash-separated segment of a path and prefixes a slash; e.g. "a b/c" becomes
 * "/a%20b/c", and an empty string stays empty.
 */
package app.archive

import app.network.PathKey
import java.net.URLEncoder

object PathEncoder {
    val defaultKey = PathKey(setOf(listOf("password")))

    fun encodePath(path: String): String {
        return path.encodeSegments()
    }

    // URL-encodes every segment between slashes, spaces become %20
    private fun String.encodeSegments(): String {
        return if (this.isEmpty()) {
            this
        } else {
            val segments = split('/')
            segments.joinToString("/", "/") { segment ->
                URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
            }
        }
    }

}
