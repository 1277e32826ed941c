/*
 * Declares storage of backed-up resource records per destination id. It covers reading them
 * (optionally filtered by type), saving in bulk, deleting, recording the selected ids and summing
 * their total size.
 */
package app.backup

import analysis.ResourceType
import app.backup.model.BackedUpResourceEntity

interface ItemStore {
    fun getItems(destinationItemId: String, type: ResourceType?): Array<BackedUpResourceEntity>
    fun deleteItems(destinationItemId: String)
    fun saveItems(items: Collection<BackedUpResourceEntity>)
    fun setSelectedIds(destinationItemId: String, ids: List<String>)
    fun getTotalSize(destinationItemId: String): Long
}
