/*
 * Builds persistence entities from a Destination. toDestination copies its id, path, type and
 * origin and wraps its metadata in Params. toDiscoveryEntity records the origin, the discovery
 * details and the certificate-check flag.
 */
package backup

import app.backup.model.DestinationEntity
import app.backup.model.ServerEntity
import app.di.Destination
import app.di.DiscoveryConfig
import metadata.Params

fun toDestination(destinationItem: Destination): DestinationEntity =
    DestinationEntity(
        destinationItem.id,
        destinationItem.path,
        destinationItem.type,
        destinationItem.origin,
        Params(destinationItem.metadata))

fun toDiscoveryEntity(destinationItem: Destination, discoveryConfig: DiscoveryConfig?, checkCertificates: Boolean): ServerEntity {
    return ServerEntity(destinationItem.id).also {
        it.checksum = destinationItem.origin
        // A null discoveryConfig leaves both sourceUrl and hash null.
        it.sourceUrl = discoveryConfig?.bonjourServiceName
        it.hash = discoveryConfig?.fingerprint
        it.active = checkCertificates
    }
}
