/*
 * Replaces each request's User-Agent with one built from AppInfo, with any existing agent kept at
 * its end.
 */
package app.network

import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val appName = AppInfo.appName
        val appVersion = AppInfo.appVersion
        val deviceModel = AppInfo.deviceModel
        val buildNumber = AppInfo.buildNumber
        val androidVersion = AppInfo.androidVersion

        val existingUserAgent = chain.request().header("User-Agent") ?: ""
        // With appName A, version V and existing agent X, this yields "A/V (…) trueimage cfnetwork
        // X"; with no existing agent, trim drops the trailing space.
        val customUserAgent =
            "$appName/$appVersion ($deviceModel; build:$buildNumber; Android $androidVersion) trueimage cfnetwork $existingUserAgent".trim()

        // The existing header is removed before the new one is added, so the request carries
        // exactly one User-Agent.
        return chain.proceed(
            chain.request().newBuilder()
                .removeHeader("User-Agent")
                .addHeader("User-Agent", customUserAgent)
                .build()
        )
    }
}
