package common

/**
 * The address as a web URL: one without a scheme ("example.com/help") gets "http://"; one that has
 * a scheme is kept as it is.
 */
fun withHttpScheme(url: String): String =
    if (url.contains("://")) url else "http://$url"
