/*
 * Contract for cancelling all analyses or one destination's analysis, and for fetching a
 * destination item, each returned as a b_2.
 */
package analysis

import io.reactivex.Completable as b_2

interface DestinationApi {
    fun cancelAllAnalyses(): b_2
    fun cancelAnalysis(destinationId: String): b_2

    @Throws(InterruptedException::class)
    fun getDestinationItem(destinationItemId: String): b_2
}
