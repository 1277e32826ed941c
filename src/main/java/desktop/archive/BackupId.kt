/*
 * Defines a backup key that is scoped by its owning archive.
 */
package desktop.archive

data class BackupId(val archiveId: String, val backupId: String) : ResourceId2()
