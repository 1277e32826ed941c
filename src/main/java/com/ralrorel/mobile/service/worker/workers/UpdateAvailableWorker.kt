/*
 * Clears notifications through NotificationsHelper as WorkManager work, then reports success.
 */
package com.ralrorel.mobile.service.worker.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.ralrorel.mobile.App
import backup.protection.NotificationsHelper
import javax.inject.Inject

class UpdateAvailableWorker(
    appContext: Context, workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * Injection runs in the constructor so that workHandler is set before doWork reads it.
     */
    init {
        App.appComponent().inject(this)
    }

    @Inject
    internal lateinit var workHandler: NotificationsHelper

    override suspend fun doWork(): ListenableWorker.Result {
        workHandler.clear()
        return ListenableWorker.Result.success()
    }
}
