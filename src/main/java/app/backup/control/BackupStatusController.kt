package app.backup.control

import app.di.DestinationRepository as DestinationManager
import app.di.DestinationType
import logging.Logger2
import app.model.ResourceKind
import app.operation2.OperationState
import app.operation2.TimeInterval
import app.archive2.DestinationSettingsState
import java.util.concurrent.TimeUnit

class BackupStatusController(
    private val destinationManager: DestinationManager,
    private val settingsInteractor: DestinationSettingsState
) {
    /**
     * Mark that the initial process should immediately jump into the first backup.
     */
    fun markInitialBackups() {
        Logger2.debug("Requested to mark the destination items for the initial backups")
        for (destination in destinationManager.getDestinations()) {
            destination.destinationInfo.observe { backupInfo ->
                if (!backupInfo.firstBackupStarted) {
                    return@observe
                }
                val desiredResources: Set<ResourceKind> =
                    ResourceKind.fromInt(backupInfo.desiredResources)
                val backedUpResources: Set<ResourceKind> =
                    ResourceKind.fromInt(backupInfo.backedUpResources)
                val selectedBackedUpResources: MutableSet<ResourceKind> =
                    backedUpResources.toMutableSet()
                // Leaves the kinds that are backed up but no longer desired. Example: backed up
                // {Contacts, Photos} and desired {Contacts, Videos} gives {Photos}.
                selectedBackedUpResources.removeAll(desiredResources)

                if (!selectedBackedUpResources.isEmpty()) {
                    val remainingBackedUpResources: MutableSet<ResourceKind> =
                        backedUpResources.toMutableSet()
                    // Drops unselected kinds from the backed-up mask; in the example this leaves
                    // {Contacts}.
                    remainingBackedUpResources.retainAll(desiredResources)
                    Logger2.debug("Resources " + selectedBackedUpResources + " were unselected, setting backed up resources to " + remainingBackedUpResources)
                    backupInfo.backedUpResources =
                        ResourceKind.toInt(remainingBackedUpResources)
                }

                // Scheduling at 0 needs all four conditions: isPaused set, no last failure,
                // unbacked resources and no pause type.
                if (settingsInteractor.isPaused && backupInfo.lastBackupFailureType === OperationState.NONE && backupInfo.hasUnbackedResources() && backupInfo.pauseType === TimeInterval.NONE) {
                    Logger2.debug("Marked " + backupInfo.id + " for the initial backup")
                    // A value of 0 makes the item due at once. isBackupPaused needs a value above
                    // 0, so it does not count this item as paused.
                    backupInfo.startAt = 0L
                }
            }
        }
    }

    /**
     * Mark that the destination item was paused with the given [pause type][TimeInterval].
     *
     * @param pauseType The type of the pause. [TimeInterval.STOP] disables the backup.
     * @param destinationItemId The destination item id
     */
    fun markPaused(pauseType: TimeInterval, destinationItemId: String) {
        Logger2.debug("Requested to mark the destination item $destinationItemId paused with type $pauseType")
        // When isPaused is unset nothing changes, not even the pause type.
        if (!settingsInteractor.isPaused) {
            return
        }
        destinationManager.getDestinationById(destinationItemId).destinationInfo.observe { i ->
            val now: Long = System.currentTimeMillis()
            i.pauseType = pauseType
            // Pausing clears the failure state and the retry count, so a later failure starts
            // counting from 1.
            i.lastBackupFailureType = OperationState.NONE
            i.attempts = 0
            var startAt: Long? = null
            // NONE starts at once only if resources remain unbacked, and STOP clears the schedule.
            // Roaming shortens SHORT to 3 minutes and LONG to 7; otherwise the enum's timeOffset
            // applies. Example: roaming SHORT at now 1_000_000 gives 1_180_000.
            when (pauseType) {
                TimeInterval.NONE -> if (i.hasUnbackedResources()) {
                    startAt = 0L
                } else {
                    startAt = null
                }

                TimeInterval.STOP -> startAt = null

                TimeInterval.SHORT ->
                    startAt =
                        now + (if (settingsInteractor.isRoaming) TimeUnit.MINUTES.toMillis(3) else pauseType.timeOffset)

                TimeInterval.LONG ->
                    startAt =
                        now + (if (settingsInteractor.isRoaming) TimeUnit.MINUTES.toMillis(7) else pauseType.timeOffset)
            }
            i.startAt = startAt
            // Only STOP disables; every other type re-enables the item.
            i.disabled = (pauseType === TimeInterval.STOP)
            i.updateTime = now
        }
    }

    /**
     * Mark all the destinationItems as paused with the given [pause type][TimeInterval].
     *
     * @param pauseType The type of the pause. [TimeInterval.STOP] disables the backup.
     */
    fun pauseAll(pauseType: TimeInterval) {
        for (job in destinationManager.getDestinations()) {
            // Each call goes through markPaused's isPaused check, so this does nothing when that
            // flag is unset.
            markPaused(pauseType, job.id)
        }
    }

    /**
     * Mark the operation of the given destination item as failed.
     *
     * @param destinationItemId   The destination item that was processed
     * @param operationFinishTime A timestamp of failure
     * @param manual          If the failed operation was manual
     * @param intermittentFailure If the failure is intermittent
     */
    fun markOperationFailed(
        destinationItemId: String,
        operationFinishTime: Long,
        manual: Boolean,
        intermittentFailure: Boolean
    ) {
        Logger2.info("Marked destination item $destinationItemId operation as failed at $operationFinishTime. Manual: $manual, intermittent: $intermittentFailure")
        val destinationEntity = destinationManager.getDestinationById(destinationItemId)
        destinationEntity.destinationInfo.observe { backupInfo ->
            backupInfo.pauseType = TimeInterval.NONE
            backupInfo.startAt = 0L
            // startAt was just set to 0, so this is always false and a failed item is always due
            // at once.
            backupInfo.disabled = backupInfo.startAt == null
            // The manual/automatic split matters to updateAfterContinuousSettingsChange, which
            // keeps the schedule of a failed manual operation unless paused.
            backupInfo.lastBackupFailureType =
                if (manual) OperationState.AFTER_MANUAL_OPERATION else OperationState.AFTER_AUTOMATIC_OPERATION
            // This count is not reset here; only markPaused and markOperationSuccessful set it
            // back to 0.
            backupInfo.attempts = backupInfo.attempts + 1
            backupInfo.updateTime = System.currentTimeMillis()
        }
    }

    /**
     * Marks the initial job as started successfully.
     *
     * @param analysisOnly true if only the analysis is started
     */
    fun markInitialJobStarted(destinationItemId: String, analysisOnly: Boolean) {
        Logger2.debug("Requested to mark the destination item $destinationItemId initial job started")
        val destinationEntity = destinationManager.getDestinationById(destinationItemId)
        destinationEntity.destinationInfo.observe { backupInfo ->
            if (!analysisOnly) {
                val desiredResources: Set<ResourceKind> =
                    ResourceKind.fromInt(backupInfo.desiredResources)
                val backedUpResources: Set<ResourceKind> =
                    ResourceKind.fromInt(backupInfo.backedUpResources)
                Logger2.debug("Setting backed up resources to $desiredResources, were: $backedUpResources")
                backupInfo.firstBackupStarted = true
                // The desired mask is copied whole, so unselected kinds drop out and newly desired
                // ones count as backed up.
                backupInfo.backedUpResources = backupInfo.desiredResources
            }
            backupInfo.pauseType = TimeInterval.NONE
            // A started job has no pending start time; the pause type and disabled flag are
            // cleared too.
            backupInfo.startAt = null
            backupInfo.disabled = false
            backupInfo.updateTime = System.currentTimeMillis()
        }
    }

    /**
     * Mark that the destination item was finished successfully.
     */
    fun markOperationSuccessful(destinationItemId: String) {
        Logger2.info("Marked destination item $destinationItemId operation as successful")
        val destinationEntity = destinationManager.getDestinationById(destinationItemId)
        destinationEntity.destinationInfo.observe { backupInfo ->
            backupInfo.pauseType = TimeInterval.NONE
            backupInfo.lastBackupFailureType = OperationState.NONE
            backupInfo.attempts = 0
            // This follows the same rule as updateAfterContinuousSettingsChange: run again at once
            // only when isPaused is set and something is still unbacked.
            backupInfo.startAt =
                if (settingsInteractor.isPaused && backupInfo.hasUnbackedResources()) 0L else null
            backupInfo.disabled = false
            backupInfo.updateTime = System.currentTimeMillis()
        }
    }

    /**
     * Updates the backup status of destination items when the settings changed.
     */
    fun updateAfterContinuousSettingsChange() {
        Logger2.debug("Updating after changing continuous backup settings")
        for (destinationEntity in destinationManager.getDestinations()) {
            destinationEntity.destinationInfo.observe { i ->
                if (!settingsInteractor.isPaused) {
                    i.pauseType = TimeInterval.NONE
                }
                // a failed manual operation keeps its schedule unless paused
                if (settingsInteractor.isPaused ||
                    !setOf<OperationState?>(
                        OperationState.UNFINISHED_MANUAL_OPERATION,
                        OperationState.AFTER_MANUAL_OPERATION
                    ).contains(
                        i
                            .lastBackupFailureType
                    )
                ) {
                    i.startAt =
                        if (settingsInteractor.isPaused && i.hasUnbackedResources()) 0L else null
                    i.disabled = false
                }
            }
        }
    }
    /**
     * @return true if *all* the destinationItems have finished successfully, false if *at least one* has failed.
     */
    fun isFinishedSuccessfully(): Boolean {
        for (destinationEntity in destinationManager.getDestinations()) {
            val backupInfo = destinationEntity.destinationInfo.getBackupInfo()
            Logger2.debug("Check for successfully finish, destinationItems: [$destinationEntity] with info: [$backupInfo]")
            // LOCAL destinations never make this false, whatever their failure type. With no
            // destinations at all, the result is true.
            if (
                destinationEntity.destinationInfo.getBackupInfo().lastBackupFailureType !==
                OperationState.NONE && destinationEntity.type !== DestinationType.LOCAL
            ) {
                Logger2.info("Backups have not finished successfully.")
                return false
            }
        }

        Logger2.info("Backups have finished successfully.")
        return true
    }


    /**
     * @return The latest start time of the destination items, or -1 if none is set
     */
    fun getPauseEndTime(): Long {
        val pauseEndTimes: MutableList<Long?> = ArrayList()
        for (destinationEntity in destinationManager.getDestinations()) {
            // findBackupInfo may return null; such items add a null entry, which the fold skips.
            val backupInfo = destinationEntity.destinationInfo.findBackupInfo()
            val startAt = backupInfo?.startAt
            pauseEndTimes.add(startAt)
        }
        // Keeps the largest non-null startAt, starting from -1. Example: [null, 0, 5000] gives
        // 5000, and all null gives -1.
        val pauseEndTime = pauseEndTimes.fold(-1L, { max, elem -> if (elem != null && max < elem) elem else max })
        Logger2.debug("Get pause end time: [$pauseEndTime]")
        return pauseEndTime
    }

    /**
     * @return The time when the given destination item will next get scheduled
     */
    fun getNextScheduledTime(destinationItemId: String): Long? {
        val destinationEntity = destinationManager.getDestinationById(destinationItemId)
        // Null when there is no backup info, no start time, or the item is disabled.
        val backupInfo = destinationEntity.destinationInfo.findBackupInfo() ?: return null
        val startAt = backupInfo.startAt
        val nextStartAt = if(startAt == null)
            null
        else if(backupInfo.disabled)
           null
        else startAt

        Logger2.debug("Get next scheduled time: [$nextStartAt]")
        return nextStartAt
    }

    /**
     * @return `true` if any of the destinationItems have unbacked resources.
     */
    fun hasNotBackedUpResources(): Boolean {
        for (destinationEntity in destinationManager.getDestinations()) {
            // Stops at the first destination with unbacked resources.
            if (destinationEntity.destinationInfo.getBackupInfo().hasUnbackedResources()) {
                return true
            }
        }

        return false
    }

    val isBackupPaused: Boolean
        /**
         * @return true if at least one destinationItems is paused until a given time, false otherwise.
         */
        get() {
            // The check is > 0, so a start time of 0 (due at once) or -1 (none set) means not
            // paused.
            val paused = getPauseEndTime() > 0
            Logger2.debug("Is backup paused: [$paused]")
            return paused
        }
}
