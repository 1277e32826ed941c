package app.archive

import java.util.regex.Pattern

object ArchivePathCodec {
    // a slash that is not escaped by a backslash
    private val separatorPattern = Pattern.compile("(?<!\\\\)/")
    /**
     * Backslashes are escaped before slashes so the added escapes are not doubled: ["a/b", "c"]
     * gives "a\/b/c".
     */
    fun joinPath(path: List<String>): String {
        return path.joinToString("/") {
            it
                .replace("\\", "\\\\")
                .replace("/", "\\/")
        }
    }

    fun splitPath(path: String): List<String> {
        return path
            .split(separatorPattern)
            .map {
                it
                    .replace("\\/", "/")
                    .replace("\\\\", "\\")
            }
    }
}
