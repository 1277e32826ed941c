/*
 * Signals a missing destination item and names its id in the message.
 */
package com.ralrorel.mobile.domain.storage

class NoDestinationItemException(private val destinationItemId: String) :Exception("Destination item $destinationItemId doesn't exist") {
}
