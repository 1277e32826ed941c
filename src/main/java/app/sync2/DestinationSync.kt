/*
 * Declares loading, unlocking and readiness checks for destinations, with loading and unlocking
 * returned as Completable work.
 */
package app.sync2

import io.reactivex.Completable as b_2

interface DestinationSync {

    fun isDestinationReady(destinationId: String): Boolean

    @Throws(InterruptedException::class)
    fun unlockDestinationItem(destinationItemId: String, password: CharArray?): b_2

    fun loadDestination(destinationId: String): b_2

    fun isConnected(): Boolean
}
