package app.network

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Tells the server the language of the app (the first locale of the context's configuration), so
 * that its messages come back in it; a request that names a language keeps its own.
 */
class HeaderInterceptor(private val context: Context) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header("Accept-Language") != null) {
            return chain.proceed(request)
        }
        val language = context.resources.configuration.locales[0].toLanguageTag()
        return chain.proceed(request.newBuilder().header("Accept-Language", language).build())
    }
}
