/*
 * Identifiable file entry with id, name, size, creation time and one of six FileKind values.
 */
package app.backup.model3

interface FileNode : Identifiable {
    val id: String
    fun getKind(): FileKind
    fun getSize(): Long
    fun getCreatedTime(): Long
    val name: String

    enum class FileKind {
        REGULAR,
        DIRECTORY,
        DRIVE,
        VERSION,
        MOUNT_POINT,
        UNKNOWN
    }
}
