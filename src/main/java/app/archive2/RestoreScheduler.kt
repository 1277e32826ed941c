/*
 * Exposes restore operations scoped to one destination on top of a TaskRunner. The two observe
 * methods map the runner's per-destination state maps to an optional entry for one destination id,
 * and that entry is empty when the map has none. The two restore methods start a restore through
 * the runner, log it, and reset the destination's encryption key once the Single ends. The cancel,
 * reset and clear methods delegate to the runner's state controls.
 */
package app.archive2

import app.backup.model2.Maybe as Option
import app.backup.model2.logSingleAction
import app.backup.model2.toMaybe as toOption
import app.restore.RestoreParams
import restore.AnalysisItem
import restore.BackupItem
import restore.OperationStatus
import restore.RestoreReport
import restore.TaskRunner
import app.di.DestinationRepository
import io.reactivex.Flowable as h_2
import io.reactivex.Single as t_2

class RestoreScheduler
constructor(
    private val destinationManager: DestinationRepository,
    private val scheduler: TaskRunner
) {

    fun cancelRestores() {
        scheduler.stopRestore()
    }

    fun cancelAllRestores() {
        scheduler.cancelAnalysisStates()
    }

    // Resets both state sets, analysis first and then backup.
    fun resetRestoreState() {
        scheduler.resetAnalysisStates()
        scheduler.resetBackupStates()
    }

    // Each map update yields an empty option when the id is absent, so a destination dropped from
    // the map is seen as empty rather than skipped.
    fun observeRestoreItems(destinationId: String): h_2<Option<OperationStatus<BackupItem>>> {
        return scheduler.observeBackupStates().map { it[destinationId].toOption() }
    }

    fun observeRestoreTypes(destinationId: String): h_2<Option<OperationStatus<AnalysisItem>>> {
        return scheduler.observeAnalysisStates().map { it[destinationId].toOption() }
    }

    fun restoreByIds(
        destinationId: String,
        ids: Set<BackupItem>,
        uiRestoreParams: RestoreParams
    ): t_2<RestoreReport> {
        // The block passed to doFinally looks the destination up again by id and sets its encryption key
        // idle. The log records the number of ids, not the ids.
        return scheduler.restoreBackup(destinationId, ids, uiRestoreParams)
            .logSingleAction("restoring from $destinationId of ${ids.size} ids")
            .doFinally { destinationManager.getDestinationById(destinationId).encryptionKey.reset() }
    }


    // Works like restoreByIds but takes analysis items, and its log text includes the whole types
    // set rather than its size.
    fun restoreByTypes(
        destinationId: String,
        types: Set<AnalysisItem>,
        uiRestoreParams: RestoreParams
    ): t_2<RestoreReport> {
        return scheduler.restoreAnalysis(destinationId, types, uiRestoreParams)
            .logSingleAction("restoring from $destinationId of types $types")
            .doFinally { destinationManager.getDestinationById(destinationId).encryptionKey.reset() }
    }

    fun clearPendingRestores() {
        scheduler.cancelBackupStates()
    }
}
