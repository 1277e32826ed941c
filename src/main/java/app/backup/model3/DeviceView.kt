package app.backup.model3

import app.model.DeviceClass

/**
 * Every member except id is nullable, so any of them may be unknown.
 */
interface DeviceView {
    val id: String

    fun getOsVersion(): Int?

    fun getSummary(): DeviceClass?

    fun getHostName(): String?

    fun getModel(): String?
}
