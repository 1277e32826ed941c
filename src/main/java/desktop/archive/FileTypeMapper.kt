/*
 * Maps an entity's type string to a file kind; unrecognized values become UNKNOWN.
 */
package desktop.archive

import app.backup.model3.FileNode.FileKind
import com.ralrorel.mobile.domain.desktop.entity.DesktopFileEntity

fun mapType(entity: DesktopFileEntity): FileKind {
    return when (entity.type) {
        "dir" -> FileKind.DIRECTORY
        "file" -> FileKind.REGULAR
        "volume" -> FileKind.MOUNT_POINT
        "drive" -> FileKind.DRIVE
        "version" -> FileKind.VERSION
        else -> FileKind.UNKNOWN
    }
}
