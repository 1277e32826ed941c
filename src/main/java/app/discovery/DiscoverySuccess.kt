/*
 * Successful discovery outcome wrapping the found value of type T.
 */
package app.discovery

internal class DiscoverySuccess<T>(val value: T) : DiscoveryOutcome<T>()
