/*
 * Removes an archive from one destination and looks one archive up across several destinations.
 * All of the work is deferred into RxJava sources that run only when subscribed. removeArchive
 * loads a destination and unregisters the archive there. findArchiveInDestinations emits a result
 * for each destination and keeps lookup failures as values, and removeArchiveFromDestinations
 * unwraps those results, turning the first failure into a stream error.
 */
package archive

import app.backup.model2.ErrorResult
import app.backup.model2.MaybeBase
import app.backup.model2.PresentMaybe
import app.backup.model2.logCompletableAction
import app.backup.model3.Backup
import app.di.Destination
import app.di.DestinationRepository
import io.reactivex.Completable as b_2
import io.reactivex.Observable as o_2
import io.reactivex.Single as t_2

class ArchiveRemover(private val destinationManager: DestinationRepository) {

    fun removeArchive(destinationId: String, archiveId: String): b_2 {
        return t_2.fromCallable {
            destinationManager.getDestinationById(destinationId)
        }.flatMapCompletable { destinationItem: Destination ->
            b_2.fromAction {
                // The encryption key is reset only when the destination's path equals the archive
                // id; unregister runs in both cases.
                if (destinationItem.path == archiveId) {
                    destinationItem.encryptionKey.reset()
                }
                destinationItem.certificates.unregister(archiveId)
            }
        }.logCompletableAction("archive $archiveId deletion from $destinationId")
    }

    fun removeArchiveFromDestinations(
        destinationsIds: Array<String>,
        archiveId: String
    ): o_2<Pair<Destination, Backup?>> {
        // The spread passes the array as the vararg. With ids a and b, where a holds the archive
        // and b throws, this emits (a, backup) and then ends with b's error.
        return findArchiveInDestinations(*destinationsIds, archiveId = archiveId)
            .map { (destinationItem, archive) ->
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
        return t_2.fromCallable {
            destinationManager.getDestinations().filter { destination ->
                destinationsIds.contains(destination.id)
            }.mapNotNull { destinationItem ->
                try {
                    // A null from getComputer drops that destination from the output, so
                    // destinations without the archive emit nothing, just like ids that match no
                    // destination.
                    destinationItem.certificates.getComputer(archiveId, true)?.let {
                        destinationItem to PresentMaybe<Backup?>(it)
                    }
                } catch (e: Exception) {
                    // Catching per destination keeps one failing lookup from aborting the rest of
                    // the list.
                    destinationItem to ErrorResult<Backup?>(e)
                }
            }
        }.flattenAsObservable { it }
    }
}
