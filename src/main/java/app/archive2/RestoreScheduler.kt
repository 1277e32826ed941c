package app.archive2

import app.backup.model1.AnalysisItem
import app.backup.model1.BackupItem
import app.backup.model1.OperationStatus
import app.backup.model1.RestoreParams
import app.backup.model1.RestoreReport
import app.backup.model1.TaskRunner
import app.backup.model2.Option
import app.backup.model2.logSingleAction
import app.backup.model2.toOption
import app.di.DestinationRepository
import ud.h_2
import ud.t_2

class RestoreScheduler
constructor(
    private val destinationManager: DestinationRepository,
    private val scheduler: TaskRunner
) {

    fun cancelRestores() {
        scheduler.cancelRestores()
    }

    fun cancelAllRestores() {
        scheduler.cancelAllRestores()
    }

    fun resetRestoreState() {
        scheduler.resetRestoreState()
        scheduler.clearRestoreState()
    }

    fun observeRestoreItems(destinationId: String): h_2<Option<OperationStatus<BackupItem>>> {
        // A destination missing from the status map gives null, which is passed to toOption rather
        // than filtered out.
        return scheduler.observeItemStatuses().B { it[destinationId].toOption() }
    }

    fun observeRestoreTypes(destinationId: String): h_2<Option<OperationStatus<AnalysisItem>>> {
        return scheduler.observeTypeStatuses().B { it[destinationId].toOption() }
    }

    fun restoreByIds(
        destinationId: String,
        ids: Set<BackupItem>,
        uiRestoreParams: RestoreParams
    ): t_2<RestoreReport> {
        // The block passed to c looks the destination up again by id and sets its encryption key
        // idle. The log records the number of ids, not the ids.
        return scheduler.scheduleRestoreByIds(destinationId, ids, uiRestoreParams)
            .logSingleAction("restoring from $destinationId of ${ids.size} ids")
            .c { destinationManager.getDestinationById(destinationId).encryptionKey.idle() }
    }


    fun restoreByTypes(
        destinationId: String,
        types: Set<AnalysisItem>,
        uiRestoreParams: RestoreParams
    ): t_2<RestoreReport> {
        // This is the same chain as restoreByIds, except the log message lists the types
        // themselves.
        return scheduler.scheduleRestoreByTypes(destinationId, types, uiRestoreParams)
            .logSingleAction("restoring from $destinationId of types $types")
            .c { destinationManager.getDestinationById(destinationId).encryptionKey.idle() }
    }

    fun clearPendingRestores() {
        scheduler.clearPendingRestores()
    }
}
