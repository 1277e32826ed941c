package app.backup

import analysis.ResourceType
import app.backup.model.AnalyzedStatisticsEntity

interface DestinationStateStore {
    fun deleteByType(destinationItemId: String, type: ResourceType)
    /**
     * Returns null when no statistics entry exists for the destination item and type.
     */
    fun getState(destinationItemId: String, type: ResourceType): AnalyzedStatisticsEntity?
    fun insertEntry(entry: AnalyzedStatisticsEntity)
    fun updateEntry(entry: AnalyzedStatisticsEntity)
    fun getAllEntries(): List<AnalyzedStatisticsEntity>
}
