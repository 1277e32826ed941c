package common

/**
 * The address as a web URL: one without a scheme ("example.com/help") gets "http://"; one that has
 * a scheme ("tel:+15550100", "https://example.com") is kept as it is.
 */
fun withHttpScheme(url: String): String =
    if (url.contains("://") || Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:[^0-9]").containsMatchIn(url)) url else "http://$url"
