/*
 * Default timeouts: 60,000 ms (one minute) to connect and 180,000 ms (three minutes) for reads and
 * writes.
 */
package app.network

import java.util.concurrent.TimeUnit

internal class TimeoutConfigImpl : TimeoutConfig {
    override val connectTimeout = Pair(60_000L, TimeUnit.MILLISECONDS)
    override val readTimeout = Pair(180_000L, TimeUnit.MILLISECONDS)
    override val writeTimeout = Pair(180_000L, TimeUnit.MILLISECONDS)
}
