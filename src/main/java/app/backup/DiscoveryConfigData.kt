/*
 * Holds discovery settings for one entry: its origin, an optional service name, a fingerprint and
 * a list of IPs.
 */
package app.backup

data class DiscoveryConfigData(
    private var id: String = "",
    var origin: String = "",
    var bonjourServiceName: String? = null,
    var fingerprint: String? = null,
    var ips: List<String>? = null
)
