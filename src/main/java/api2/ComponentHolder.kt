/*
 * Exposes one accessor that returns a CloudDestinationItem.
 */
package api2

import app.destination.cloud.CloudDestinationItem

interface ComponentHolder {
    fun getComponent(): CloudDestinationItem
}
