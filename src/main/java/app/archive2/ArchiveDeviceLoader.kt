/*
 * Loads the last backup device of the archive at a destination's own path. A found computer is
 * passed to updateBackupInfo, which records the backup info and returns the device; when no
 * computer is found, the stored info is removed instead.
 */
package app.archive2

import app.backup.model3.Computer
import app.backup.model3.Device
import app.backup.model3.RetrievalStrategy
import app.di.Destination
import app.di.DestinationRepository
import io.reactivex.Maybe

class ArchiveDeviceLoader(private val destinationManager: DestinationRepository) {

    fun loadArchive(destinationId: String, refreshArchive: Boolean, silentForPassword: Boolean = true): Maybe<Device?> = Maybe.fromCallable {
        val destinationItem: Destination = destinationManager.getDestinationById(destinationId)
        val archive: Computer? = destinationItem.certificates.getComputer(destinationItem.path, refreshArchive)
        if (archive != null) {
            val device = updateBackupInfo(
                destinationItem, archive, null, RetrievalStrategy.CACHED_REFRESH_IF_NULL, silentForPassword
            )
            return@fromCallable device
        }

        destinationItem.destinationInfo.remove()
        // A null from fromCallable makes the Maybe complete empty.
        return@fromCallable null
    }
}
