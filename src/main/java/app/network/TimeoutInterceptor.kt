/*
 * Sets per-call connect, read and write timeouts in an OkHttp chain. A "timeout" query parameter
 * takes priority, then a Timeout annotation on the Retrofit service method found through the
 * request's Invocation tag, and otherwise the client's defaults apply.
 */
package app.network

import retrofit2.Invocation as k_2
import okhttp3.Response as d0_2
import okhttp3.Interceptor as w_2
import java.util.concurrent.TimeUnit

class TimeoutInterceptor : w_2 {
    override fun intercept(chain: w_2.Chain): d0_2 {
        var updatedRequest = chain.request()
        var timeout = 0
        // The parameter is stripped before proceeding, so the server never sees it, and a
        // non-numeric value makes toInt throw NumberFormatException.
        if (updatedRequest.url.queryParameterNames.contains(TIMEOUT)) {
            timeout =
                updatedRequest.url.queryParameter(TIMEOUT)?.toInt() ?: 0
            updatedRequest =
                updatedRequest.newBuilder()
                    .url(updatedRequest.url.newBuilder().removeAllQueryParameters(TIMEOUT).build())
                    .build()
        }
        // A zero or negative value falls through, for example timeout=0 leads on to the annotation
        // check.
        if (timeout > 0) {
            return chain
                .withConnectTimeout(timeout, TimeUnit.MILLISECONDS)
                .withReadTimeout(timeout, TimeUnit.MILLISECONDS)
                .withWriteTimeout(timeout, TimeUnit.MILLISECONDS)
                .proceed(updatedRequest)
        }
        // Retrofit tags each request with an Invocation, which gives access to the reflected
        // service method and its annotations.
        val invocation = chain.request().tag(k_2::class.java)
        val timeoutAnnotation = invocation?.method()?.let { method ->
            method.getAnnotation(Timeout::class.java)
        }
        if (timeoutAnnotation != null) {
            return chain
                .withConnectTimeout(timeoutAnnotation.value, TimeUnit.MILLISECONDS)
                .withReadTimeout(timeoutAnnotation.value, TimeUnit.MILLISECONDS)
                .withWriteTimeout(timeoutAnnotation.value, TimeUnit.MILLISECONDS)
                .proceed(updatedRequest)
        }
        // With no positive parameter and no annotation, the chain keeps its existing timeouts, but
        // the request still has the parameter removed.
        return chain.proceed(updatedRequest)
    }

    companion object {
        const val TIMEOUT = "timeout"
    }
}
