package collector

import app.di.DestinationType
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

    /**
     * What a destination's storage resolver reports of the server it resolved: the server is added
     * to the destination servers, and a computer's (a LOCAL destination's) is the desktop server.
     */
    fun collect(serverInfo: DataCollectorEvent) {
        addServer(serverInfo)
        if (serverInfo.destinationType == DestinationType.LOCAL) {
            reportDesktopServer(serverInfo.welroLixUrl)
        }
    }
}
