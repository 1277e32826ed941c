/*
 * Links a destination item id to a backup id.
 */
package app.backup.model

class DestinationBackupPair(
    val destinationItemId: String,
    val backupId: String,
)
