/*
 * Keeps per-destination analysis and backup state in the shared Database, running each operation
 * as several DAO calls inside runInTransaction. Stored hashes live in fileDao, with the
 * destination's backup id in deviceDao; putBackedUpResources replaces them, and loadResources and
 * hasHashes read them back. putResources writes resource analysis results through accountDao,
 * sessionDao and backupDao, and needs a resourceDao entry for the destination to exist first.
 * Resource ids are stored as strings and turned back into String, Int or Long keys using the
 * resource type's idClass.
 */
package analysis

import app.backup.model.AnalyzedResourceStatisticsEntity
import app.backup.model.BackedUpResourceEntity
import app.backup.model.BackupItem
import app.backup.model.DestinationBackupPair
import app.backup.model.ItemReference
import app.backup.model.ResourceAnalysis
import app.backup.model.toBackupItems
import app.backup.model.toResourceEntity
import app.di.Destination
import com.ralrorel.mobile.domain.storage.Database
import com.ralrorel.mobile.domain.storage.NoDestinationItemException
import items.AddedItem
import items.BaseItem
import logging.Logger
import java.util.LinkedList
import kotlin.reflect.KClass

class DestinationResourceStore(
    private val database: Database
) {
    //region Get analysis state

    fun deleteDestination(destinationId: String) {
        database.runInTransaction {
            database.accountDao.clearDestination(destinationId)
            database.sessionDao.deleteDestination(destinationId)
        }
    }

    fun deleteHashes(destinationId: String) {
        Logger.log("deleteHashes for: $destinationId")
        database.runInTransaction {
            database.fileDao.deleteItems(destinationId)
            database.deviceDao.deleteDestination(destinationId)
        }
    }

    fun getStoredState(destination: Destination): String? {
        return database.deviceDao.getDestinationStatus(destination.id)
    }

    fun getResourceIds(destination: Destination, resourceType: ResourceType): Set<String> {
        // A null list becomes empty, null ids are dropped and duplicates collapse in the set.
        return database.sessionDao.getResourceIdList(destination.id, resourceType).orEmpty().filterNotNull().toSet()
    }

    fun hasHashes(destination: Destination): Boolean {
        // True only when the stored total is above zero, so a total of 0 reads as having no
        // hashes.
        val totalSize = database.fileDao.getTotalSize(destination.id)
        return totalSize > 0
    }
    //endregion

    //region Save analysis state

    fun addResourceTypes(destination: Destination, resourceTypes: Set<ResourceType>) {
        database.runInTransaction {
            database.logDao.save(ResourceAnalysis(destination.id, resourceTypes))
            // The analysis record is saved first, then only the destination's account and session
            // rows are cleared; deleteDestination leaves the logDao record alone.
            deleteDestination(destination.id)
        }
    }

    fun putBackedUpResources(
        destinationId: String,
        backupId: String?,
        resources: Map<ResourceType, Collection<ResourceItem<*>>>
    ) {

        val backedUpResources = LinkedList<BackedUpResourceEntity>()
        // Flattens the map into one entity per item, keeping its resource type and turning its id
        // into a string; two items under one type and one under another give 3 entities.
        resources.forEach { (resourceType, resourceItems) ->
            resourceItems.forEach { resourceItem ->
                backedUpResources.add(
                    BackedUpResourceEntity(
                        destinationId,
                        resourceItem.id.toString(),
                        resourceType,
                        resourceItem.hash,
                        resourceItem.serverItemId
                    )
                )
            }
        }
        Logger.log("putBackedUpResources for:$destinationId with ${backedUpResources.size} items")

        database.runInTransaction {
            database.fileDao.run {
                // Deleting before saving replaces the destination's hashes wholesale rather than
                // merging them.
                deleteItems(destinationId)
                saveItems(backedUpResources)
            }

            database.deviceDao.run {
                // A null backupId removes the stored destination and backup pair instead of saving
                // a new one.
                if (backupId != null)
                    saveDestination(DestinationBackupPair(destinationId, backupId))
                else
                    deleteDestination(destinationId)
            }

        }
    }

    fun <T> putResources(
        destination: Destination, resourceType: ResourceType, resources: Collection<BaseItem<out T>>,
        presentResourceIds: Set<T>, clearOnUpdate: Boolean
    ) {
        // Only AddedItem entries count toward the size: two added items of sizes 10 and 5 plus one
        // item of another kind give 15.
        val totalSize = resources.filterIsInstance(AddedItem::class.java).fold(0L) { sum, item ->
            sum + item.totalSize
        }

        val resourceEntities = resources.mapTo(ArrayList()) { resource ->
            toResourceEntity(destination.id, resource)
        }

        database.runInTransaction {
            // Checked first inside the transaction, so a destination without a resourceDao entry
            // throws before any row is written.
            if (database.resourceDao.get(destination.id) == null) {
                throw NoDestinationItemException(destination.id)
            }

            database.accountDao.run {
                // With clearOnUpdate, the type's existing resources are cleared before inserting;
                // otherwise the new rows are added to them.
                if (clearOnUpdate)
                    clearResourcesByType(destination.id, resourceType)

                val ids = insertResources(resourceEntities)

                val backupItems = ArrayList<BackupItem>()
                // Pairs each resource with the id insertResources returned, relying on the ids
                // coming back in input order; zip stops at the shorter list.
                for ((item, resourceId) in resources.zip(ids)) {
                    backupItems += toBackupItems(item, resourceId)
                }
                updateResources(backupItems)
            }

            database.backupDao.run {
                // Statistics for the type are replaced, not accumulated: the old entry is deleted
                // and one new entry stores totalSize with 0 as its last value.
                deleteByType(destination.id, resourceType)
                updateEntry(AnalyzedResourceStatisticsEntity(destination.id, resourceType, totalSize, 0L))
            }

            database.sessionDao.run {
                if (clearOnUpdate)
                    clearResources(destination.id, resourceType)
                // Present ids are stored as strings, matching how getResourceIds reads them back.
                saveAll(presentResourceIds.map {
                    ItemReference(destination.id, resourceType, it.toString())
                })
            }
        }
    }


    fun clearDestination(destinationId: String) {
        database.runInTransaction {
            deleteHashes(destinationId)
            deleteDestination(destinationId)
        }
    }

    fun <T> loadResources(destination: Destination, resourceType: ResourceType): Map<T, ResourceItem<T>> {
        // If two rows convert to the same key, associate keeps the later one.
        return database.fileDao.getItems(destination.id, resourceType)
            .associate {
                val key = it.id.convertKey<T>(resourceType.idClass)
                key to ResourceItem(key, it.hash, it.serverItemId)
            }
    }

    @Suppress("IMPLICIT_CAST_TO_ANY", "UNCHECKED_CAST")
    private fun <T> String.convertKey(cls: KClass<*>): T {
        return when (cls) {
            String::class -> this
            Int::class -> this.toInt()
            Long::class -> this.toLong()
            else -> throw AssertionError("Unsupported key type: $cls")
        } as T
    }
}
