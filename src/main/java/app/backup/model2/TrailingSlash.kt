package app.backup.model2

/**
 * The text with one "/" at its end, so that java.net.URI.resolve keeps its last segment:
 * "a/b" gives "a/b/", "a/b/" stays as it is.
 */
fun String.withTrailingSlash(): String = if (endsWith("/")) this else "$this/"
