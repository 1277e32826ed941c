package app.auth

import app.backup.model3.BackupArchive

interface ArchiveOpener {
    fun openArchive(archive: BackupArchive, password: String): ud.b_2
}
