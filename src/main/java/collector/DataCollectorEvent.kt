package collector

import app.di.DestinationType
import java.net.URI

/**
 * A destination's server as crash reports name it: the destination type, the server's version and
 * the web restore URL the destination uses, for the destination with destinationId.
 */
data class DataCollectorEvent(
    val destinationType: DestinationType,
    val serverVersion: String?,
    val welroLixUrl: URI,
    val destinationId: String
)
