/*
 * Failure outcome of a discovery step, carrying the platform error code.
 */
package app.discovery

internal class DiscoveryError<T>(val errorCode: Int) : DiscoveryOutcome<T>()
