/*
 * Gives RxJava access to the backup info stored with a destination. Each method looks up the
 * Destination by id in the repository only when the returned Completable or Single is subscribed.
 * Reads come from destinationInfo and from the certificates' computer lookup. Writes either remove
 * the info or change desiredResources inside an observe block, where the value is stored as an Int
 * and edited as a set of ResourceKind.
 */
package app.archive2

import app.di.Destination
import app.di.DestinationRepository
import logging.Logger2
import app.model.ResourceKind
import io.reactivex.Completable
import io.reactivex.Single

class ArchiveBackupManager(private val destinationManager: DestinationRepository) {

    fun deleteBackupInfo(destinationId: String, archiveId: String): Completable {
        return Completable.fromCallable {
            val destinationItem = destinationManager.getDestinationById(destinationId)

            // only drop the stored info when it belongs to the given archive
            if (destinationItem.path == archiveId) {
                destinationItem.destinationInfo.remove()
            }
        }
    }

    fun isArchiveMissing(destinationId: String, archiveId: String): Single<Boolean> {
        return Single.fromCallable {
            val destinationItem = destinationManager.getDestinationById(destinationId)
            // True means getComputer found no computer for this archive id; the second argument
            // sits where ArchiveDeviceLoader passes its refreshArchive flag.
            destinationItem.certificates.getComputer(archiveId, true) == null
        }
    }

    fun getDesiredResources(destinationId: String): Single<Int> {
        return Single.fromCallable {
            val destinationItem = destinationManager.getDestinationById(destinationId)
            destinationItem.destinationInfo.getBackupInfo().desiredResources
        }
    }

    fun updateResourceKind(destinationId: String, resourceKind: ResourceKind, changeType: ResourceChangeType): Completable {
        return Completable.fromCallable {
            val destinationItem: Destination = destinationManager.getDestinationById(destinationId)
            destinationItem.destinationInfo.observe {
                // Decoding to a set means an ADD of a kind already present, or a REMOVE of an
                // absent one, leaves the stored Int unchanged.
                val resourceKindSet = ResourceKind.fromInt(it.desiredResources).toMutableSet()

                when (changeType) {
                    ArchiveBackupManager.ResourceChangeType.ADD -> resourceKindSet.add(resourceKind)
                    ArchiveBackupManager.ResourceChangeType.REMOVE -> resourceKindSet.remove(resourceKind)
                }

                it.desiredResources = ResourceKind.toInt(resourceKindSet)
                Logger2.debug("resourceKindSet=$resourceKindSet")
            }
        }
    }

    enum class ResourceChangeType {
        ADD,
        REMOVE
    }
}
