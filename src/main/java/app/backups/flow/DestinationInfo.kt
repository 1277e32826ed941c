/*
 * Carries an optional destination id, name, archive and backup info; every field defaults to null.
 */
package app.backups.flow

import app.backup.model3.Computer
import app.archive.BackupInfo

class DestinationInfo(
    val destinationItemId: String? = null,
    val destinationName: String? = null,
    val archive: Computer? = null,
    val backupInfo: BackupInfo? = null,
)
