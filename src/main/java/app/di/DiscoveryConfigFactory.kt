package app.di

import app.model.QrCode

/**
 * Builds how a computer is found on the network from the QR code it shows: its URL, Bonjour
 * service name, certificate fingerprint and IPv4 addresses.
 */
object DiscoveryConfigFactory {
    fun fromQrCode(qrCode: QrCode): DiscoveryConfig = DiscoveryConfig(
        origin = qrCode.url,
        bonjourServiceName = qrCode.bonjourService,
        fingerprint = qrCode.fingerprint,
        ips = qrCode.ip
    )
}
