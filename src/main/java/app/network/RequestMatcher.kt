/*
 * Matches an OkHttp request by the end of its encoded URL path and its HTTP method, with value
 * equality on both fields so it can serve as a map key or set element.
 */
package app.network

import okhttp3.Request as b0_2

class RequestMatcher(private val rawPathSuffix: String, private val method: String) {
    fun matches(request: b0_2): Boolean {
        // The suffix is compared with the percent-encoded path and the method case-sensitively, so
        // a suffix "/login" also matches "/v2/login".
        return request.url.encodedPath.endsWith(rawPathSuffix) && request.method == method
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RequestMatcher) return false
        if (rawPathSuffix != other.rawPathSuffix) return false
        if (method != other.method) return false
        return true
    }

    /**
     * The usual 31-multiplier combination over the same two fields that equals compares.
     */
    override fun hashCode(): Int {
        var result = rawPathSuffix.hashCode()
        result = 31 * result + method.hashCode()
        return result
    }

    override fun toString(): String {
        return "RequestMatcher(rawPathSuffix=$rawPathSuffix, method=$method)"
    }
}
