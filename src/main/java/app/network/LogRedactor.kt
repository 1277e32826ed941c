/*
 * Masks sensitive parts of HTTP traffic before it is logged: named query parameters, listed
 * request and response headers, and bodies picked by RequestMatcher entries. A body is masked by
 * the first matching entry, either by rewriting form fields or by passing the text and its PathKey
 * paths to Masker. The mutable mask maps are read and changed under the instance lock, so
 * addRequestBodyMask may run while redaction is going on.
 */
package app.network

import java.util.Collections
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Request
import okio.Buffer

class LogRedactor(
    filteredQueryParameters: Set<String>,
    filteredQueryHeaders: Set<String>,
    requestBodyMaskingParameters: Map<RequestMatcher, RequestBodyMasking>,
    filteredResponseHeaders: Set<String>,
    responseBodyMaskingParameters: Map<RequestMatcher, PathKey>
) {
    private val filteredQueryParameters = filteredQueryParameters.toSet()
    private val filteredQueryHeaders = filteredQueryHeaders.toSet()
    /**
     * The map is copied into a mutable one so that addRequestBodyMask changes only this instance.
     */
    private val requestBodyMaskingParameters = requestBodyMaskingParameters.toMutableMap()

    private val filteredResponseHeaders = filteredResponseHeaders.toSet()
    private val responseBodyMaskingParameters = responseBodyMaskingParameters.toMutableMap()

    @Synchronized
    fun addRequestBodyMask(matcher: RequestMatcher, maskingParameters: PathKey) {
        requestBodyMaskingParameters[matcher] = maskingParameters
    }

    fun redactUrl(url: HttpUrl): HttpUrl {
        // Only this intersection is locked. setQueryParameter then replaces every value of each
        // name, so ?token=a&page=2 with token filtered becomes ?token=[omitted]&page=2, and a URL
        // with no match is returned as is.
        val redactedQueryParameters = synchronized(this) { url.queryParameterNames intersect filteredQueryParameters }
        if (redactedQueryParameters.isNotEmpty()) {
            val url2 = url.newBuilder()
            redactedQueryParameters.forEach { url2.setQueryParameter(it, "[omitted]") }
            return url2.build()
        }

        return url
    }

    @Synchronized
    fun redactQueryHeaders(headerMap: Map<String, List<String>>) =
        maskHeaders(headerMap, filteredQueryHeaders)

    @Synchronized
    fun redactResponseHeaders(headerMap: Map<String, List<String>>) =
        maskHeaders(headerMap, filteredResponseHeaders)

    /**
     * A header whose name is in the set, by exact case-sensitive membership, has every value
     * replaced, and its list keeps its length; other headers pass through unchanged.
     */
    @Synchronized
    fun maskHeaders(
        headerMap: Map<String, List<String>>,
        allowedHeaders: Set<String>
    ): Map<String, List<String>> = headerMap.mapValues { (name, values) ->
        if (name in allowedHeaders) {
            Collections.nCopies(values.size, "[omitted]")
        } else {
            values
        }
    }

    @Synchronized
    fun redactRequestBody(request: Request): Buffer? {
        val requestBody = request.body ?: return null
        // Entries are tried in map order and the first matching one decides. A form-field mask on
        // a body that is not a FormBody falls through to the next entry.
        for ((matcher, masking) in requestBodyMaskingParameters) {
            if (matcher.matches(request)) {
                return when (masking) {
                    is BodyFieldMatcher -> {
                        if (requestBody !is FormBody) continue
                        val formBody = FormBody.Builder()
                        for (j in 0 until requestBody.size) {
                            // Field order and names are kept; only the values of listed fields are
                            // replaced.
                            val value = if (masking.fieldNames.contains(requestBody.name(j))) {
                                "-omitted-"
                            } else {
                                requestBody.value(j)
                            }
                            formBody.add(requestBody.name(j), value)
                        }
                        Buffer().apply {
                            formBody.build().writeTo(this)
                        }
                    }
                    is PathKey -> {
                        val bodyString = Buffer().apply {
                            requestBody.writeTo(this)
                        }.readUtf8()
                        Buffer().apply { writeUtf8(Masker.mask(bodyString, masking.paths)) }
                    }
                }
            }
        }
        return null
    }

    @Synchronized
    fun redactResponseBody(request: Request, text: String): String? {
        // Only the first matching entry's paths are applied; null means no entry matched.
        for ((matcher, masking) in responseBodyMaskingParameters) {
            if (matcher.matches(request)) {
                return Masker.mask(text, masking.paths)
            }
        }
        return null
    }
}
