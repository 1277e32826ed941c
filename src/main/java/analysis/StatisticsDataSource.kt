/*
 * Reads and updates one destination's analysis records: counts, pending added and deleted items,
 * upload progress, and the final handover of results. Every operation runs through executeBlocking
 * or executeUninterruptibly. Operations that read or write several tables together are wrapped in
 * runInTransaction so they see, or leave behind, one consistent state. The statistics row from
 * backupDao.getState must exist for each type used, and checkStatistic turns a missing row into an
 * AnalyzeException. deleteBackupStatistics closes the cycle by moving the results into file
 * records and clearing the destination's analysis data.
 */
package analysis

import analysis.ChangeType.ADDED_OR_CHANGED
import analysis.ChangeType.DELETED
import app.archive.ArchivePathCodec.splitPath
import app.backup.model.AnalyzedResourceStatisticsEntity
import app.backup.model.toBackedUpResourceEntity
import app.backup.model.DestinationBackupPair
import app.backup.model2.executeBlocking
import app.backup.model2.executeUninterruptibly
import com.ralrorel.mobile.domain.exception.AnalyzeException
import com.ralrorel.mobile.domain.storage.Database
import items.AddedItem
import items.DeletedItem
import logging.Logger2
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import kotlin.reflect.KClass

class StatisticsDataSource(
    private val destinationId: String,
    private val database: Database
) : StatisticsRepository {
    /**
     * Either returns true or throws, after logging the missing type and the whole statistics table
     * so the fault can be traced. Callers still need !! because the compiler cannot see this null
     * check.
     */
    private fun checkStatistic(type: ResourceType, statistic: AnalyzedResourceStatisticsEntity?): Boolean {
        if (statistic == null) {
            Logger2.error("No statistic for $destinationId, $type exists in the db.")
            Logger2.debug("List of statistics in the db: ${database.backupDao.getAllEntries()}")
            throw AnalyzeException("Statistic data of analyze is corrupted. Please restart backup.")
        }
        return true
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    override fun getStatistics(resourceTypes: Set<ResourceType>): List<ResourceStatistics> = executeBlocking {
        // One transaction, so the counts and statistics rows for all requested types come from the
        // same state.
        database.runInTransaction(Callable {
            resourceTypes.map { type ->
                val addedCount = database.accountDao.countResources(
                    destinationId,
                    type,
                    ADDED_OR_CHANGED,
                    false
                )
                val deletedCount = database.accountDao.countResources(
                    destinationId,
                    type,
                    DELETED,
                    false
                )
                val stats = database.backupDao.getState(destinationId, type)
                checkStatistic(type, stats)
                // Remaining bytes to upload: for example, 10000 analyzed and 4000 already uploaded
                // gives 6000.
                val addedSize = stats!!.addedItemsDataSize - stats.addedItemsDataUploadedSize
                ResourceStatistics(type, addedCount, addedSize, deletedCount)
            }
        })
    }

    /**
     * Every deleted row must already carry a serverItemId, otherwise !! throws. Ids are converted
     * to the caller's id class.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    override fun <T: Any> getDeletedItems(idClass: KClass<T>, type: ResourceType): List<DeletedItem<T>> =
        executeBlocking {
            database.accountDao
                .getResourcesByState(destinationId, type, DELETED, false)
                .map { item ->
                    val id = convertId(item.resourceId, idClass)
                    DeletedItem(
                        id,
                        type,
                        item.serverItemId!!
                    )
                }
        }

    @Throws(InterruptedException::class, ExecutionException::class)
    override fun <T : Any> getAnalyzedItems(idClass: KClass<T>, type: ResourceType): List<AddedItem<T>> {
        val (resources, items) = executeBlocking {
            // Resources and their child items are read in one transaction so the two lists match.
            database.runInTransaction(Callable {
                database.accountDao.getResourcesByState(
                    destinationId,
                    type,
                    ADDED_OR_CHANGED,
                    false
                ) to database.accountDao.findResourceItems(
                    destinationId,
                    type,
                    ADDED_OR_CHANGED,
                    false
                )
            })
        }
        // Child items are grouped by parentId and matched to a resource through its row id. A
        // resource with no children gets an empty request list.
        val itemsByUid = items
            .groupBy { it.parentId }
        return resources.map { item ->
            val id = convertId(item.resourceId, idClass)
            // parentPath, hash and resourceData must be set on every added row, or !! throws.
            AddedItem(
                id,
                type,
                splitPath(item.parentPath!!),
                item.hash!!,
                item.resourceData!!,
                itemsByUid[item.id]?.map { it.createRequest() } ?: listOf()
            )
        }
    }

    /**
     * True only when the destination has stored types and the log's analyzed set equals them
     * exactly. For example, {CONTACT, MESSAGE} analyzed for {CONTACT, MESSAGE} stored gives true,
     * while a missing log or a subset gives false.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    override fun hasPendingResources(): Boolean = executeBlocking {
        val allTypes = database.accountDao.getResourceTypes(destinationId).toSet()
        allTypes.isNotEmpty() &&
                database.logDao.findByDestination(destinationId)?.analyzedResources == allTypes
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    override fun <T : Any> saveServerItemIds(
        resourceType: ResourceType,
        idsToServerItemIds: Map<T, String?>,
        uploadedSize: Long
    ) = executeBlocking {
        database.runInTransaction(Runnable {
            // Entries with a null server id get their resource ids updated in bulk. The remaining
            // entries get their owner set to the non-null server id.
            val updatedIds = idsToServerItemIds.filterValues { it == null }
            // Batches of 900 keep each update's id list bounded: 2000 ids run as 900, 900 and 200.
            updatedIds.keys.map { it.toString() }.chunked(900).forEach { ids ->
                database.accountDao.updateResourceIds(
                    destinationId,
                    resourceType,
                    ids
                )
            }
            idsToServerItemIds
                .filter { !updatedIds.containsKey(it.key) }
                .forEach {
                    database.accountDao.updateResourceOwner(
                        destinationId,
                        resourceType,
                        it.key.toString(),
                        it.value!!
                    )
                }
            val backupDao = database.backupDao
            val stats = backupDao.getState(destinationId, resourceType)
            checkStatistic(resourceType, stats)
            // Adds this batch's bytes to the running uploaded total, which getStatistics subtracts
            // from the analyzed size.
            stats!!.addedItemsDataUploadedSize = stats.addedItemsDataUploadedSize + uploadedSize
            backupDao.insertEntry(stats)
        })
    }

    /**
     * Ignores interrupts and, in one transaction, copies the analyzed resources into file records
     * and marks their ids selected in batches of 900. It then links the destination to backupId
     * and clears the analysis and session data.
     */
    override fun deleteBackupStatistics(backupId: String) = executeUninterruptibly {
        val analyzedResourceDao = database.accountDao
        database.runInTransaction(Runnable {
            val lastResources = analyzedResourceDao.getResources(destinationId)
                .map(::toBackedUpResourceEntity)
            val resourceIds = analyzedResourceDao.getResourceIds(destinationId)
            val fileDao = database.fileDao
            resourceIds.chunked(900).forEach {
                fileDao.setSelectedIds(destinationId, it)
            }
            fileDao.saveItems(lastResources)
            database.deviceDao.saveDestination(DestinationBackupPair(destinationId, backupId))
            // Clearing must come after the copies, since the copies read these same analyzed rows.
            analyzedResourceDao.clearDestination(destinationId)
            database.sessionDao.deleteDestination(destinationId)
        })
    }
}
