package app.discovery

/**
 * Host and port of the endpoint that the first successful candidate reached.
 */
internal data class DiscoveryResult(val host: String, val port: Int)
