package app.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * The authorized client reads backup listings that change while the app runs: its requests ask
 * every cache on the way to check with the server first (Cache-Control: no-cache), unless a
 * request sets its own policy.
 */
class CacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header("Cache-Control") != null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header("Cache-Control", "no-cache").build())
    }
}
