package app.network

import java.util.concurrent.TimeUnit

/**
 * The timeouts behind [extendedTimeouts]: the default 60 s to connect, but 10 minutes to read and
 * write, for transfers that take long (large media).
 */
internal class MediaViewerPresenter : TimeoutConfig {
    override val connectTimeout = Pair(60_000L, TimeUnit.MILLISECONDS)
    override val readTimeout = Pair(600_000L, TimeUnit.MILLISECONDS)
    override val writeTimeout = Pair(600_000L, TimeUnit.MILLISECONDS)
}
