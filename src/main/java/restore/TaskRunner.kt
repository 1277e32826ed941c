package restore

import app.restore.RestoreParams
import io.reactivex.Flowable
import io.reactivex.Single

/**
 * Schedules restores of whole resource kinds (AnalysisItem) and of single backed-up items
 * (BackupItem) per destination, and publishes what is scheduled for each.
 */
interface TaskRunner {
    fun observeAnalysisStates(): Flowable<Map<String, OperationStatus<AnalysisItem>>>

    fun observeBackupStates(): Flowable<Map<String, OperationStatus<BackupItem>>>

    fun restoreBackup(destinationItemId: String, ids: Set<BackupItem>, uiRestoreParams: RestoreParams): Single<RestoreReport>

    fun restoreAnalysis(destinationItemId: String, types: Set<AnalysisItem>, uiRestoreParams: RestoreParams): Single<RestoreReport>

    fun stopRestore()

    /** Publishes the scheduled kinds again. */
    fun resetAnalysisStates()

    /** Publishes the scheduled items again. */
    fun resetBackupStates()

    fun cancelAnalysisStates()

    fun cancelBackupStates()

    /** True while an analysis or backup operation is running. */
    fun hasActiveOperations(): Boolean
}
