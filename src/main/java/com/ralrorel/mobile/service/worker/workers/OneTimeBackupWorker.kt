/*
 * Runs a single backup under the work name passed in its input data, on top of BaseBackupWorker
 * with a backup-progress notification. A run that the status controller reports as finished
 * successfully, or one that was cancelled, is closed. The works manager is told the work finished
 * without rescheduling, and a completion is sent for the messenger id in the worker parameters. A
 * run that ended without a successful status returns retry and sends no completion yet.
 */
package com.ralrorel.mobile.service.worker.workers

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.backup.control.CompletionHandler
import app.backup.control.MessengerRegistry
import logging.Logger2
import app.operation.toManualBackupParams
import app.backup.works.FinishingWorkData

class OneTimeBackupWorker(
    appContext: Context, workerParams: WorkerParameters
) : BaseBackupWorker(appContext, workerParams) {

    private val appContext = appContext
    private val workerParams = workerParams
    /**
     * Null when the input data lacks WORK_NAME_KEY.
     */
    private val workName = workerParams.inputData.getString(WORK_NAME_KEY)

    override suspend fun onSuccess(): ListenableWorker.Result {
        Logger2.info("Work finished successfully")
        return if (backupInfoMarker.isFinishedSuccessfully()) {
            finishOneTimeWork()
            ListenableWorker.Result.success()
        } else {
            ListenableWorker.Result.retry()
        }
    }

    /**
     * Returns success so that a cancelled run is closed rather than retried.
     */
    override suspend fun onFailure(): ListenableWorker.Result {
        Logger2.info("Work interrupted")
        finishOneTimeWork()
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

    private fun finishOneTimeWork() {
        backupWorksManager.updateWorks(
            FinishingWorkData(
                workName, false
            )
        )
        reportBackupEvent()
    }

    /**
     * Unregisters the messenger id and hands the registry's return value to CompletionHandler.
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
