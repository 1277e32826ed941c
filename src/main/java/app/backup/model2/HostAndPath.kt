package app.backup.model2

import java.net.URI

/**
 * The host and path of a web address, without its scheme, query or fragment; null when the text
 * is empty or names no host.
 */
fun String?.toHostAndPath(): String? {
    if (isNullOrBlank()) return null
    val uri = runCatching { URI(if (contains("://")) this else "http://$this") }.getOrNull() ?: return null
    return uri.host?.let { it + (uri.rawPath ?: "") }
}
