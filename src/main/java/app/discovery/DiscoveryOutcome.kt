/*
 * Sealed parent of DiscoverySuccess and DiscoveryError, so when checks are exhaustive.
 */
package app.discovery

internal sealed class DiscoveryOutcome<out T> {

}
