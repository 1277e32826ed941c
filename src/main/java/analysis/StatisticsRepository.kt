/*
 * Contract, implemented by StatisticsDataSource, for a destination's analysis data. It covers
 * per-type statistics, items to add or delete typed by their id class, and a check that analysis
 * covers every stored type. It also records server ids with uploaded bytes and performs the final
 * handover keyed by backup id. Every method except deleteBackupStatistics declares
 * InterruptedException and ExecutionException.
 */
package analysis

import items.AddedItem
import items.DeletedItem
import java.util.concurrent.ExecutionException
import kotlin.reflect.KClass

interface StatisticsRepository {
    @Throws(InterruptedException::class, ExecutionException::class)
    fun getStatistics(resourceTypes: Set<ResourceType>): List<ResourceStatistics>

    @Throws(InterruptedException::class, ExecutionException::class)
    fun <T : Any> getDeletedItems(idClass: KClass<T>, type: ResourceType): List<DeletedItem<T>>

    @Throws(InterruptedException::class, ExecutionException::class)
    fun <T : Any> getAnalyzedItems(idClass: KClass<T>, type: ResourceType): List<AddedItem<T>>

    @Throws(InterruptedException::class, ExecutionException::class)
    fun hasPendingResources(): Boolean

    @Throws(InterruptedException::class, ExecutionException::class)
    fun <T : Any> saveServerItemIds(
        resourceType: ResourceType,
        idsToServerItemIds: Map<T, String?>,
        uploadedSize: Long
    )

    fun deleteBackupStatistics(backupId: String)
}
