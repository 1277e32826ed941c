package app.di

/**
 * How a local destination is found on the network: its origin URL, Bonjour service name,
 * certificate fingerprint and known addresses. The same record the database reads for a server.
 */
typealias DiscoveryConfig = app.backup.DiscoveryConfigData
