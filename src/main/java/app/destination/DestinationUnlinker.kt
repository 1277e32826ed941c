package app.destination

import app.di.CompletionWaiter
import app.di.Destination
import app.di.DestinationRepository
import app.backup.model2.logCompletableAction
import io.reactivex.Completable

/**
 * Unlinks a destination and removes it from the destination repository.
 */
class DestinationUnlinker(
    private val destinationManager: DestinationRepository,
) {
    /**
     * Returns a Completable that unlinks the destination identified by [destinationItemId].
     *
     * @param destinationItemId The identifier of the destination to unlink.
     * @param force Passed on to the destination's completion wait.
     */
    fun unlinkDestination(destinationItemId: String, force: Boolean): Completable {
        // This is a lambda, so the lookup and removal run only when the returned Completable is
        // subscribed. An unknown id removes nothing and still completes.
        val work = {
            val destination: Destination? = destinationManager.getDestinations().find { it.id == destinationItemId }
            (destination as? CompletionWaiter)?.awaitCompletion(force)
            destination?.apply {
                // This runs after any completion wait. Auto sync is turned off before the
                // destination is removed from the repository.
                getSyncSettingsLegacy().disableAutoSync()
                // Remove the destination from the repository.
                destinationManager.removeDestination(destinationItemId)
            }
            Unit
        }
        return Completable.fromCallable(work).logCompletableAction("unlinking from $destinationItemId")
    }
}
