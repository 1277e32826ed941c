/*
 * Describes the running device: its id, name, model, OS release, hardware, app version, platform
 * ordinal and type.
 */
package device

import app.model.DeviceClass

interface DeviceInfo {
    val id: String
    val name: String
    val model: String
    val release: String
    val hardware: String
    val versionName: String
    val osOrdinal: Int
    val deviceType: DeviceClass
}
