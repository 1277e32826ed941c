/*
 * Read-only device details with a required id; every other field is nullable.
 */
package app.backup.model3

import app.model.DeviceClass

interface DeviceView {
    val id: String

    val osVersion: Int?

    val summary: DeviceClass?

    val hostName: String?

    val model: String?
}
