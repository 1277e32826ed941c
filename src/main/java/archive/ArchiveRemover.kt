package archive

import app.backup.model2.ErrorResult
import app.backup.model2.MaybeBase
import app.backup.model2.PresentMaybe
import app.backup.model2.logCompletableAction
import app.backup.model3.Backup
import app.di.Destination
import app.di.DestinationRepository
import ud.b_2
import ud.o_2
import ud.t_2

class ArchiveRemover(private val destinationManager: DestinationRepository) {

    fun removeArchive(destinationId: String, archiveId: String): b_2 {
        return t_2.l {
            destinationManager.getDestinationById(destinationId)
        }.h { destinationItem: Destination ->
            b_2.p {
                if (destinationItem.path == archiveId) {
                    destinationItem.encryptionKey.progressTracker
                }
                destinationItem.certificates.remove(archiveId)
            }
        }.logCompletableAction("archive $archiveId deletion from $destinationId")
    }

    fun removeArchiveFromDestinations(
        destinationsIds: Array<String>,
        archiveId: String
    ): o_2<Pair<Destination, Backup?>> {
        // The array is spread into the vararg, so archiveId must be passed by name. An ErrorResult
        // is rethrown, so one failing destination fails the whole stream.
        return findArchiveInDestinations(*destinationsIds, archiveId = archiveId)
            .D { (destinationItem, archive) ->
                when (archive) {
                    is PresentMaybe<Backup?> -> destinationItem to archive.value
                    is ErrorResult<Backup?> -> throw archive.throwError()
                }
            }
    }

    fun findArchiveInDestinations(
        vararg destinationsIds: String,
        archiveId: String
    ): o_2<Pair<Destination, MaybeBase<Backup?>>> {
        return t_2.l {
            // Ids matching no destination are ignored. Duplicate ids do not repeat a destination.
            destinationManager.getDestinations().filter { destination ->
                destinationsIds.contains(destination.id)
            }.mapNotNull { destinationItem ->
                try {
                    // A destination where the archive is not found is dropped. An exception is
                    // kept as ErrorResult so the other destinations are still searched.
                    destinationItem.certificates.findComputer(archiveId, true)?.let {
                        destinationItem to PresentMaybe<Backup?>(it)
                    }
                } catch (e: Exception) {
                    destinationItem to ErrorResult<Backup?>(e)
                }
            }
        }.k { it }
    }
}
