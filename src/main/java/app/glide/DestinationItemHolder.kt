/*
 * Wraps a Destination and exposes its credentials as the destinationSettings property.
 */
package app.glide

import app.di.Destination
import app.auth.AuthSession

class DestinationItemHolder(
        val destinationItem: Destination
) {
    val destinationSettings: AuthSession
        get() {
            return destinationItem.credentials;
        }
}
