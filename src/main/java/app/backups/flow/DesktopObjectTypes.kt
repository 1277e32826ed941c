/*
 * Lists the file kinds that can be opened as folders, plus regular files.
 */
package app.backups.flow

import app.backup.model3.FileNode.FileKind

val containerTypes = listOf(
    FileKind.MOUNT_POINT,
    FileKind.DIRECTORY,
    FileKind.DRIVE,
    FileKind.VERSION
)
val fileTypes = containerTypes + FileKind.REGULAR
