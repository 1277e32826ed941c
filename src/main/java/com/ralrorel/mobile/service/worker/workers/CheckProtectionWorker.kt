/*
 * Runs a protection check as WorkManager work: it asks BackupProtectionChecker to check and
 * notify, then reports the finished CHECK_PROTECTION work to the works manager.
 */
package com.ralrorel.mobile.service.worker.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.ralrorel.mobile.App
import backup.protection.BackupProtectionChecker
import javax.inject.Inject
import app.backup.schedule.UniqueWorkType
import app.backup.works.BackupWorksManager
import app.backup.works.FinishingWorkData

class CheckProtectionWorker(
    appContext: Context, workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    init {
        App.appComponent().inject(this)
    }

    @Inject
    internal lateinit var workHandler: BackupProtectionChecker

    @Inject
    internal lateinit var backupWorksManager: BackupWorksManager

    /**
     * Returns success whenever both calls return; an exception from either one leaves doWork
     * without reporting the work as finished.
     */
    override suspend fun doWork(): ListenableWorker.Result {
        workHandler.checkAndNotify()
        backupWorksManager.updateWorks(FinishingWorkData(UniqueWorkType.CHECK_PROTECTION.workName))
        return ListenableWorker.Result.success()
    }
}
