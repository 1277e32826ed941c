/*
 * Holds the constant UUID whose high bits begin device ids built by AndroidDeviceInfo.
 */
package device

import java.util.UUID

internal object DeviceIds {
    private val FIXED_ID = UUID.fromString("02428699-0b2e-4750-9c04-1473073afb0a")

    val fixedId: UUID get() = FIXED_ID
}
