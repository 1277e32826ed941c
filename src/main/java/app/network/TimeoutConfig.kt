/*
 * Describes connect, write and read timeouts as amount-and-unit pairs and applies them to an
 * OkHttpClient builder, returning that same builder for chaining.
 */
package app.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

interface TimeoutConfig {
    val connectTimeout: Pair<Long, TimeUnit>
    val writeTimeout: Pair<Long, TimeUnit>
    val readTimeout: Pair<Long, TimeUnit>

    fun applyTo(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        builder.connectTimeout(connectTimeout.first, connectTimeout.second)
        builder.readTimeout(readTimeout.first, readTimeout.second)
        builder.writeTimeout(writeTimeout.first, writeTimeout.second)
        return builder
    }
}
