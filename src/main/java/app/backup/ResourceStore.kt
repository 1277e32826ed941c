/*
 * Declares the resource table used for backup bookkeeping, keyed by destination id. Resources can
 * be inserted, counted or filtered by type, change state and uploaded flag, updated, and moved
 * from one owner to another. They can also be cleared by type or for the whole destination.
 * observeAnalyzedCounters exposes counters as a Flowable stream, imported under an alias.
 */
package app.backup

import analysis.ChangeType
import analysis.ResourceType
import app.backup.model.BackupItem
import app.backup.model.ResourceEntity
import com.ralrorel.mobile.domain.storage.entity.AnalyzedResourcesCounter
import io.reactivex.Flowable as h_2

interface ResourceStore {
    /**
     * Takes the same four filters as findResourceItems and getResourcesByState, but returns only
     * the number of matches.
     */
    fun countResources(destinationItemId: String, type: ResourceType, state: ChangeType, uploaded: Boolean): Int
    fun getResources(destinationItemId: String): List<ResourceEntity>
    fun getResourceIds(destinationItemId: String): List<String>
    fun getResourceTypes(destinationItemId: String): List<ResourceType>
    fun updateResources(resources: List<BackupItem>)
    fun updateResourceIds(destinationItemId: String, type: ResourceType, ids: List<String>)
    fun updateResourceOwner(destinationItemId: String, type: ResourceType, oldOwner: String, newOwner: String)
    fun insertResources(resources: List<ResourceEntity>): List<Long>
    fun findResourceItems(destinationItemId: String, type: ResourceType, state: ChangeType, uploaded: Boolean): List<BackupItem>
    fun getResourcesByState(destinationItemId: String, type: ResourceType, state: ChangeType, uploaded: Boolean): List<ResourceEntity>
    fun observeAnalyzedCounters(destinationItemId: String): h_2<List<AnalyzedResourcesCounter>>
    fun clearResourcesByType(destinationItemId: String, type: ResourceType)
    fun clearDestination(destinationItemId: String)

}
