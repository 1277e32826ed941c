/*
 * Declares storage of a status string per destination id, saved from a destination/backup pair and
 * deletable by id.
 */
package app.backup

import app.backup.model.DestinationBackupPair

interface DestinationStatusStore {
    fun deleteDestination(destinationItemId: String)
    fun getDestinationStatus(destinationItemId: String): String?
    fun saveDestination(pair: DestinationBackupPair)
}
