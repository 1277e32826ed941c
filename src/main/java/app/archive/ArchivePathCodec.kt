/*
 * Converts between a list of path segments and one slash-separated string, escaping backslashes
 * and slashes inside segments. joinPath escapes each segment and joins them; splitPath cuts only
 * at unescaped slashes, then reverses the escaping.
 */
package app.archive

import java.util.regex.Pattern

object ArchivePathCodec {
    // a slash that is not escaped by a backslash
    private val separatorPattern = Pattern.compile("(?<!\\\\)/")
    fun joinPath(path: List<String>): String {
        return path.joinToString("/") {
            it
                .replace("\\", "\\\\")
                .replace("/", "\\/")
        }
    }

    fun splitPath(path: String): List<String> {
        return path
            .let { splitUnescaped(it) }
            .map {
                it
                    .replace("\\/", "/")
                    .replace("\\\\", "\\")
            }
    }

    // splits at slashes not escaped by a backslash, skipping each escaped character
    private fun splitUnescaped(path: String): List<String> {
        val parts = mutableListOf<String>()
        var start = 0
        var i = 0
        while (i < path.length) {
            when (path[i]) {
                '\\' -> i++
                '/' -> {
                    parts.add(path.substring(start, i))
                    start = i + 1
                }
            }
            i++
        }
        // Adds the last segment, so an empty string yields one empty segment and a trailing slash
        // yields an empty last segment.
        parts.add(path.substring(start))
        return parts
    }
}
