package app.di

import app.di.factory.AuthModule
import app.di.factory.DestinationModule
import app.di.factory.NetworkSecurityModule
import app.di2.AppComponent
import app.network.TimeoutConfigImpl

/**
 * Builds a destination from its stored values through a child component of the app's DI graph:
 * the destination's own module, its network module (a computer on the local network is trusted by
 * the fingerprint of its certificate, a cloud by the usual certificate checks) and its sessions.
 */
class DestinationFactory(private val appComponent: AppComponent) {
    fun createDestination(
        id: String,
        archiveId: String,
        type: DestinationType,
        origin: String,
        metaData: Map<String, String?>?,
        checkCertificates: Boolean
    ): Destination = @Suppress("UNCHECKED_CAST") appComponent.createCloudComponent(
        // Stored metadata may hold null values (an owner name that was cleared).
        DestinationModule(id, archiveId, type, origin, metaData as Map<String, String>?),
        NetworkSecurityModule(origin, TimeoutConfigImpl(), type == DestinationType.LOCAL, checkCertificates),
        AuthModule(type == DestinationType.CLOUD)
    ).getComponent()
}
