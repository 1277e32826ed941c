/*
 * Runs a backup analysis as WorkManager work on top of BaseBackupWorker. Before the payload it
 * promotes itself to a foreground worker with an analysis-progress notification. It then hands the
 * worker parameters, converted by toManualBackupParams, to the shared backup work handler. However
 * the run ends, it reports the finished ANALYZE_BACKUP work to the works manager with
 * forceReschCurrentWork set to false.
 */
package com.ralrorel.mobile.service.worker.workers

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import logging.Logger2
import app.operation.toManualBackupParams
import app.backup.schedule.UniqueWorkType
import app.backup.works.FinishingWorkData

class BackupPeriodicAnalysisWorker(
    appContext: Context, workerParams: WorkerParameters
) : BaseBackupWorker(appContext, workerParams) {

    private val params = workerParams

    override suspend fun onSuccess(): ListenableWorker.Result {
        backupWorksManager.updateWorks(
            FinishingWorkData(
                UniqueWorkType.ANALYZE_BACKUP.workName,
                forceReschCurrentWork = false
            )
        )
        return ListenableWorker.Result.success()
    }

    /**
     * Unlike the other backup workers, a cancelled run ends as failure here, so WorkManager does
     * not retry it.
     */
    override suspend fun onFailure(): ListenableWorker.Result {
        backupWorksManager.updateWorks(
            FinishingWorkData(
                UniqueWorkType.ANALYZE_BACKUP.workName,
                forceReschCurrentWork = false
            )
        )
        return ListenableWorker.Result.failure()
    }

    override suspend fun onPreWork() {
        Logger2.info("Pre work")
        runAsForeground()
    }

    @Throws(InterruptedException::class)
    override fun runPayload() {
        Logger2.info("Do work.")
        backupWorkHandler.handleWork(params.toManualBackupParams())
    }

    private suspend fun runAsForeground() {
        val foregroundInfo = notificationsInteractor.createAnalysisProgress()
        Logger2.debug("Start as foreground with notification type: analysis.")
        setForeground(
            foregroundInfo
        )
    }
}
