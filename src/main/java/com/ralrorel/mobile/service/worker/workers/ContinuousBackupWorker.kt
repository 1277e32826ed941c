/*
 * Runs a continuous backup on top of BaseBackupWorker under the work name passed in its input
 * data, with a backup-progress notification while in the foreground. After the run it asks the
 * works manager to reschedule only when the backup status controller reports a successful finish.
 * An unsuccessful finish is retried without updating the works.
 */
package com.ralrorel.mobile.service.worker.workers

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import logging.Logger2
import app.operation.toManualBackupParams
import app.backup.works.FinishingWorkData

class ContinuousBackupWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : BaseBackupWorker(appContext, workerParams) {

    private val appContext = appContext
    private val workerParams = workerParams
    /**
     * Null when the input data has no WORK_NAME_KEY entry; it is passed to FinishingWorkData as
     * is.
     */
    private val workName = workerParams.inputData.getString(WORK_NAME_KEY)

    override suspend fun onSuccess(): ListenableWorker.Result {
        Logger2.info("Work finished successfully")
        return if (backupInfoMarker.isFinishedSuccessfully()) {
            setUpNextWork(reschedule = true)
            ListenableWorker.Result.success()
        } else {
            ListenableWorker.Result.retry()
        }
    }

    /**
     * A cancelled run is marked finished without rescheduling, yet it still returns retry.
     */
    override suspend fun onFailure(): ListenableWorker.Result {
        Logger2.info("Work interrupted")
        setUpNextWork(reschedule = false)
        return ListenableWorker.Result.retry()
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

    private fun setUpNextWork(reschedule: Boolean) {
        backupWorksManager.updateWorks(
            FinishingWorkData(
                workName,
                reschedule
            )
        )
    }

    private suspend fun startAsForeground() {

        // Clears earlier notifications before the progress notification is shown.
        notificationsInteractor.cancelNotifications()

        val foregroundInfo = notificationsInteractor.createBackupProgress()
        Logger2.debug("Start as foreground with notification type: backup.")
        setForeground(
            foregroundInfo
        )
    }
}
