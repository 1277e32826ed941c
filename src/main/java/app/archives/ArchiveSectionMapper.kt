/*
 * Maps a backup to the list section it belongs in: a Computer goes to MOBILE, and a BackupPlan2 is
 * split by its plan type.
 */
package app.archives

import app.backup.model3.Backup
import app.backup.model3.BackupPlan2
import app.backup.model3.BackupPlan2.BackupType
import app.backup.model3.Computer

/**
 * DESKTOP is never returned. Any other Backup subtype throws AssertionError, so callers must pass
 * only a Computer or a BackupPlan2.
 */
fun toSection(archive: Backup): ArchiveSection = when(archive) {
    is Computer -> ArchiveSection.MOBILE
    is BackupPlan2 -> when(archive.planType) {
        // SYNC and ARCHIVE get their own sections; every other plan type, listed or not, lands in
        // DESKTOP_BACKUPS.
        BackupType.SYNC -> ArchiveSection.DESKTOP_SYNC
        BackupType.DISK_BACKUP -> ArchiveSection.DESKTOP_BACKUPS
        BackupType.ARCHIVE -> ArchiveSection.DESKTOP_ARCHIVES
        BackupType.ENTIRE_PC -> ArchiveSection.DESKTOP_BACKUPS
        BackupType.BACKUP -> ArchiveSection.DESKTOP_BACKUPS
        BackupType.FILE -> ArchiveSection.DESKTOP_BACKUPS
        BackupType.IMAGE -> ArchiveSection.DESKTOP_BACKUPS
        BackupType.EXCHANGE -> ArchiveSection.DESKTOP_BACKUPS
        BackupType.SQL -> ArchiveSection.DESKTOP_BACKUPS
        BackupType.SYS_STATE -> ArchiveSection.DESKTOP_BACKUPS
        BackupType.APPLICATION -> ArchiveSection.DESKTOP_BACKUPS
        BackupType.FILES_AND_FOLDERS -> ArchiveSection.DESKTOP_BACKUPS
        else -> ArchiveSection.DESKTOP_BACKUPS
    }
    else -> throw AssertionError("Unknown archive type: ${archive::class.java}")
}
