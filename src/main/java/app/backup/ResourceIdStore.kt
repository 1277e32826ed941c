/*
 * Declares storage of resource id lists per destination. It covers bulk saving of references,
 * reading and clearing them (optionally by type) and removing a whole destination.
 */
package app.backup

import analysis.ResourceType
import app.backup.model.ItemReference

interface ResourceIdStore {
    fun saveAll(items: List<ItemReference?>?)
    fun clearResources(destinationItemId: String,  type: ResourceType?)
    fun getResourceIdList(destinationItemId: String, type: ResourceType?): List<String?>?
    fun deleteDestination(destinationItemId: String?)

}
