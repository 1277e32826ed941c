/*
 * Declares storage of analysis statistics. Each entry is addressed by a destination id and a
 * resource type, and inserting an entry is a separate operation from updating one.
 */
package app.backup

import analysis.ResourceType
import app.backup.model.AnalyzedResourceStatisticsEntity

interface DestinationStateStore {
    fun deleteByType(destinationItemId: String, type: ResourceType)
    fun getState(destinationItemId: String, type: ResourceType): AnalyzedResourceStatisticsEntity?
    fun insertEntry(entry: AnalyzedResourceStatisticsEntity)
    fun updateEntry(entry: AnalyzedResourceStatisticsEntity)
    fun getAllEntries(): List<AnalyzedResourceStatisticsEntity>
}
