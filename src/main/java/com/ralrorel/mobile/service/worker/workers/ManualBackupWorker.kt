/*
 * Runs a manual backup on top of BaseBackupWorker with a backup-progress notification. Both
 * outcomes report the finished MANUAL_BACKUP work without forced rescheduling and then send a
 * completion for the messenger id in the worker parameters. Before that, a run that ended without
 * a successful status is reported as unsuccessful, and a cancelled run is reported as interrupted.
 * Both paths return success, so WorkManager does not retry this work.
 */
package com.ralrorel.mobile.service.worker.workers

import android.content.Context
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.backup.control.CompletionHandler
import app.backup.control.MessengerRegistry
import logging.Logger2
import app.operation.toManualBackupParams
import app.backup.schedule.UniqueWorkType
import app.backup.works.FinishingWorkData

class ManualBackupWorker(
    appContext: Context, workerParams: WorkerParameters
) : BaseBackupWorker(appContext, workerParams) {

    private val appContext = appContext
    private val workerParams = workerParams

    /**
     * This path is also reached when the payload threw, since the base loop only logs payload
     * errors, so the status check here is what separates a failed backup from a good one.
     */
    override suspend fun onSuccess(): ListenableWorker.Result {
        Logger2.info("Work finished successfully")
        if (!backupInfoMarker.isFinishedSuccessfully()) {
            Logger2.info("onManualBackupFinishedUnsuccessfully")
            backupWorksManager.onManualBackupFinishedUnsuccessfully()
        }
        backupWorksManager.updateWorks(
            FinishingWorkData(
                UniqueWorkType.MANUAL_BACKUP.workName,
                false
            )
        )
        reportBackupEvent()
        return ListenableWorker.Result.success()
    }

    override suspend fun onFailure(): ListenableWorker.Result {
        Logger2.info("Work interrupted")
        backupWorksManager.onManualBackupInterrupted()
        backupWorksManager.updateWorks(
            FinishingWorkData(
                UniqueWorkType.MANUAL_BACKUP.workName,
                false
            )
        )
        reportBackupEvent()
        return ListenableWorker.Result.success()
    }

    override suspend fun onPreWork() {
        Logger2.info("Pre work")
        startAsForeground()
    }

    @Throws(InterruptedException::class)
    override fun runPayload() {
        Logger2.info("Do work.")
        backupWorkHandler.handleWork(workerParams.toManualBackupParams())
    }

    /**
     * Gives WorkManager the same backup-progress notification that startAsForeground sets.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return notificationsInteractor.createBackupProgress()
    }

    /**
     * Unregisters the messenger id taken from the worker parameters and passes what the registry
     * returns for it to CompletionHandler.
     */
    private fun reportBackupEvent() {
        val operationId = workerParams.toManualBackupParams().messengerId
        CompletionHandler.sendCompletion(MessengerRegistry.unregister(operationId))
    }

    private suspend fun startAsForeground() {

        notificationsInteractor.cancelNotifications()

        val foregroundInfo = notificationsInteractor.createBackupProgress()
        Logger2.debug("Start as foreground with notification type: backup.")
        setForeground(
            foregroundInfo
        )
    }
}
