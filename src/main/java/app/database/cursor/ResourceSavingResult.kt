/*
 * Outcome of saveResourcesInBatches: inserted resources keyed by URI, failed resources, batch
 * count and caught exceptions.
 */
package app.database.cursor

import android.net.Uri

data class ResourceSavingResult<T>(
    val savedResources: Map<Uri, T>,
    val batchCount: Int,
    val failedResources: List<T>,
    val exceptions: List<Exception>
)
