package collector

import java.net.URI

/**
 * Collects which servers the app talks to, for crash reports.
 */
interface DataCollector {
    /**
     * The desktop computer's server, or null when none was found.
     */
    fun reportDesktopServer(uri: URI?)

    /**
     * A destination's server, keyed by the destination id.
     */
    fun addServer(serverInfo: DataCollectorEvent)
}
