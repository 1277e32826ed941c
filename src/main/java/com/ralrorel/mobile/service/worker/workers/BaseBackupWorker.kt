/*
 * Shared run loop for the backup workers. It injects its dependencies, calls onPreWork, then runs
 * the blocking runPayload on a separate thread and polls that thread from the coroutine until it
 * ends or the coroutine is cancelled. A normal end leads to tearDown and then onSuccess; a
 * cancellation interrupts the thread, then runs tearDown and onFailure. The payload thread raises
 * the running-operations counter in OperationTracker, and tearDown lowers it again.
 */
package com.ralrorel.mobile.service.worker.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.ralrorel.mobile.App
import app.backup.control.BackupStatusController
import backup.protection.BackupWorkHandler
import javax.inject.Inject
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import logging.Logger2
import app.notification.NotificationPresenter
import app.operation.OperationTracker
import app.backup.works.BackupWorksManager

abstract class BaseBackupWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    init {
        App.appComponent().inject(this)
    }

    @Inject
    internal lateinit var backupWorkHandler: BackupWorkHandler

    @Inject
    internal lateinit var backupWorksManager: BackupWorksManager

    @Inject
    internal lateinit var notificationsInteractor: NotificationPresenter

    @Inject
    internal lateinit var backupInfoMarker: BackupStatusController

    final override suspend fun doWork(): ListenableWorker.Result {
        Logger2.info("doWork")
        onPreWork()

        // The payload thread sets this to false when runPayload returns or throws, and the polling
        // loop stops on it.
        val workIsRunning = Ref.BooleanRef()
        workIsRunning.element = true

        val payloadThread = thread {
            try {
                Logger2.info("Work is started with operations count: [${OperationTracker.getRunningCount().incrementAndGet()}]")
                runPayload()
            } catch (thr: Throwable) {
                Logger2.error(
                    "Payload thread error: [${thr}]"
                )
            } finally {
                workIsRunning.element = false
            }
        }

        return try {
            // Checks once a second, so a payload that ends after 2.5 s is seen at the third check,
            // about 3 s in.
            while (workIsRunning.element) {
                //coroutine can be canceled only in suspended context
                //if coroutine is canceled - exception will be thrown here
                delay(1000)
            }
            Logger2.info("Work finished successfully")
            tearDown()
            onSuccess()
        } catch (th: Throwable) {
            Logger2.error(
                "Work is canceled with exception: [${th}] and message: [${th.message}]"
            )
            // Wakes the payload thread so that a runPayload blocked in an interruptible call can
            // stop; the thread is not joined before tearDown runs.
            payloadThread.interrupt()
            tearDown()
            onFailure()
        }
    }

    private fun tearDown() {
        val finishedCount = OperationTracker.getRunningCount().decrementAndGet()
        Logger2.debug("Tear down with operations count: [$finishedCount]")
        backupWorkHandler.cleanUpAfterWork()
    }

    abstract suspend fun onSuccess(): ListenableWorker.Result
    abstract suspend fun onFailure(): ListenableWorker.Result

    abstract suspend fun onPreWork(): Unit

    @Throws(InterruptedException::class)
    abstract fun runPayload(): Unit

    companion object {
        /**
         * Input-data key from which the continuous and one-time workers read their work name.
         */
        const val WORK_NAME_KEY = "WORK_NAME_KEY"
    }
}
