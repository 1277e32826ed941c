package app.backup.model3

/**
 * Size, status and encryption flag are nullable, so callers must handle unknown values.
 */
interface Backup: ItemSource, Identifiable {
    val id: String

    val deviceName: String

    val size: Long?

    val status: String?

    val isEncrypted: Boolean?
}
