package app.backup.model3

/**
 * Size and encryption flag are nullable, so callers must handle unknown values.
 */
interface Backup: ItemSource, Identifiable {
    val id: String

    fun getDeviceName(): String

    fun getSize(): Long?

    fun getStatus(): String

    fun isEncrypted(): Boolean?
}
