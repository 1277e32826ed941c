/*
 * Host address and port of a reachable discovered service.
 */
package app.discovery

data class DiscoveryResult(val host: String, val port: Int)
