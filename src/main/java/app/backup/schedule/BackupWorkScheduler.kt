/*
 * Builds WorkManager requests for the backup, analysis and protection-check workers and enqueues
 * each one as unique work keyed by its UniqueWorkType's workName. A new one-time request with the
 * same name replaces the earlier one, and a periodic request either keeps or replaces it. Most
 * schedule methods follow the same order: build Constraints from the config's Wi-Fi, charging and
 * battery flags, create the request, attach WORK_NAME_KEY input data, add the work type's tags,
 * apply the optional initial delay, then enqueue. Cancel methods undo this either by unique name
 * or by a shared WorkTag, and one tag can cancel several unique works at once.
 */
package app.backup.schedule

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import app.operation.ManualBackupParams
import com.ralrorel.mobile.service.worker.workers.BackupPeriodicAnalysisWorker
import com.ralrorel.mobile.service.worker.workers.CheckProtectionWorker
import com.ralrorel.mobile.service.worker.workers.ContinuousBackupWorker
import com.ralrorel.mobile.service.worker.workers.ManualBackupWorker
import com.ralrorel.mobile.service.worker.workers.OneTimeBackupWorker
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import logging.Logger

class BackupWorkScheduler(context: Context) {
    /**
     * WorkManager.getInstance returns the process-wide instance, so every scheduling and
     * cancelling call in this class goes through the same WorkManager.
     */
    private val workManager: WorkManager = WorkManager.getInstance(context)

    /**
     * Blocks the calling thread on the future until WorkManager delivers the work infos. It
     * returns true as soon as one entry is not finished; in WorkInfo.State, SUCCEEDED, FAILED and
     * CANCELLED count as finished, while ENQUEUED, RUNNING and BLOCKED do not. An empty list gives
     * false, and so does an ExecutionException or InterruptedException raised while waiting.
     */
    private fun hasUnfinishedWork(workInfos: ListenableFuture<List<WorkInfo>>): Boolean {
        try {
            val workInfoList = workInfos.get()
            Logger.debug("Work infos size: [${workInfoList.size}]")
            workInfoList.forEach { workInfo ->
                val state = workInfo.state
                Logger.debug("Work state: [$state]")
                if (!state.isFinished) {
                    return true
                }
            }
        } catch (e: ExecutionException) {
        } catch (e: InterruptedException) {
        }
        return false
    }

    /**
     * setInitialDelay is called only when the delay is enabled; otherwise the request may run as
     * soon as its constraints are met. The delay value is passed on unchanged.
     */
    private fun applyInitialDelay(builder: WorkRequest.Builder<*, *>, initialTimeDelay: InitialTimeDelay) {
        Logger.info("Set up initial delay if needed.")
        if (initialTimeDelay.enabled) {
            Logger.debug("Set delay of: [$initialTimeDelay]")
            builder.setInitialDelay(initialTimeDelay.delay, initialTimeDelay.timeUnit)
        }
    }

    /**
     * Adds every tag of the work type, so the tag-based cancel methods below also reach this
     * request.
     */
    private fun applyTags(
        builder: WorkRequest.Builder<*, *>,
        uniqueWorkType: UniqueWorkType
    ) {
        uniqueWorkType.tags.forEach { workTag ->
            builder.addTag(workTag.tagName)
        }
    }

    /**
     * In UniqueWorkType, CONTINUOUS_BACKUP_OR_ANALYZE is carried by TRIGGER_BACKUP and
     * ANALYZE_BACKUP, so this one call cancels both.
     */
    fun cancelContinuousBackupOrAnalyze() {
        val emptyWorkTag = WorkTag.CONTINUOUS_BACKUP_OR_ANALYZE
        Logger.debug("Canceling: [${emptyWorkTag.tagName}]")
        this.workManager.cancelAllWorkByTag(emptyWorkTag.tagName)
    }

    /**
     * BACKUP is carried by TRIGGER_BACKUP, MANUAL_BACKUP and the three resume and after-settings
     * types, so all five are cancelled. ANALYZE_BACKUP, CHECK_PROTECTION and UPDATE_AVAILABLE are
     * left running.
     */
    fun cancelBackup() {
        val backupWorkTag = WorkTag.BACKUP
        Logger.debug("Canceling: [${backupWorkTag.tagName}]")
        this.workManager.cancelAllWorkByTag(backupWorkTag.tagName)
    }

    /**
     * Cancelling by unique name affects only the work enqueued under that exact name, unlike the
     * tag-based cancels above.
     */
    fun cancelCheckProtection() {
        val checkProtection = UniqueWorkType.CHECK_PROTECTION
        Logger.debug("Canceling [${checkProtection.workName}]")
        this.workManager.cancelUniqueWork(checkProtection.workName)
    }

    fun cancelAfterSettingsChange() {
        val afterSettingsChangeBackup = UniqueWorkType.AFTER_SETTINGS_CHANGE_BACKUP
        Logger.debug("Canceling [${afterSettingsChangeBackup.workName}]")
        this.workManager.cancelUniqueWork(afterSettingsChangeBackup.workName)
    }

    fun cancelResumeAfterInterruption() {
        val resumeAfterInterruption = UniqueWorkType.RESUME_MANUAL_BACKUP_AFTER_INTERRUPTION
        Logger.debug("Canceling [${resumeAfterInterruption.workName}]")
        this.workManager.cancelUniqueWork(resumeAfterInterruption.workName)
    }

    fun cancelResumeAfterPause() {
        val resumeAfterPause = UniqueWorkType.RESUME_MANUAL_BACKUP_AFTER_PAUSE
        Logger.debug("Canceling [${resumeAfterPause.workName}]")
        this.workManager.cancelUniqueWork(resumeAfterPause.workName)
    }

    fun cancelTriggerBackup() {
        val triggerBackup = UniqueWorkType.TRIGGER_BACKUP
        Logger.debug("Canceling [${triggerBackup.workName}]")
        this.workManager.cancelUniqueWork(triggerBackup.workName)
    }

    fun cancelUpdateAvailable() {
        val updateAvailable = UniqueWorkType.UPDATE_AVAILABLE
        Logger.debug("Canceling [${updateAvailable.workName}]")
        this.workManager.cancelUniqueWork(updateAvailable.workName)
    }

    /**
     * Blocks until WorkManager answers, and returns true while any work under this name is
     * enqueued, blocked or running.
     */
    fun hasUnfinishedUniqueWork(workName: String): Boolean {
        val workInfos = this.workManager.getWorkInfosForUniqueWork(workName)
        val result = hasUnfinishedWork(workInfos)
        Logger.debug("Is unique work: [$workName] not finished: [$result]")
        return result
    }

    /**
     * Runs ContinuousBackupWorker under the config's own work type. With the config from
     * createResumeAfterPauseConfig, that type is RESUME_MANUAL_BACKUP_AFTER_PAUSE.
     */
    fun scheduleContinuousBackup(config: ManualBackupAfterPauseWorkerConfig) {
        Logger.debug("Schedule:  [${config.workType}] with config: [$config]")

        // When Wi-Fi only is set, the network type is UNMETERED; otherwise any connection
        // (CONNECTED) is enough. The charging and battery-not-low requirements come straight from
        // the config flags.
        val build = Constraints.Builder()
            .setRequiredNetworkType(if (config.isBackupOnWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .setRequiresCharging(config.isBackupOnPowerOnly)
            .setRequiresBatteryNotLow(config.isBackupNoOnLowBattery)
            .build()

        val builder = OneTimeWorkRequest.Builder(ContinuousBackupWorker::class.java)
            .setConstraints(build)

        // Passes the unique work name as input data under WORK_NAME_KEY, the same key that every
        // one-time request here uses except the on-demand manual request.
        builder.setInputData(Data.Builder()
            .put("WORK_NAME_KEY", config.workType.workName)
            .build())
        applyTags(builder, config.workType)

        applyInitialDelay(builder, config.initialTimeDelay)

        // With REPLACE, any unfinished work with this name is cancelled and the new request takes
        // its place.
        workManager.enqueueUniqueWork(
            config.workType.workName,
            ExistingWorkPolicy.REPLACE,
            builder.build()
        )
    }

    /**
     * Periodic request with a flex window. For example, the factory's 7-day interval with a 4-hour
     * flex lets the worker run once within the last 4 hours of each 7-day period. With keep set to
     * true (the default), an existing schedule is left untouched; with false, it is replaced by
     * this config. No constraints are set.
     */
    fun scheduleCheckProtection(keep: Boolean = true, config: CheckProtectionWorkerConfig) {
        Logger.info("Schedule: [${config.workType}], with policy keep: [$keep] and config: [$config]")
        val build2 = PeriodicWorkRequest.Builder(
            CheckProtectionWorker::class.java,
            config.interval,
            config.intervalTimeUnit,
            config.flexInterval,
            config.flexIntervalTimeUnit
        )

        applyTags(build2, config.workType)

        workManager.enqueueUniquePeriodicWork(
            config.workType.workName,
            if (keep) ExistingPeriodicWorkPolicy.KEEP else ExistingPeriodicWorkPolicy.REPLACE,
            build2.build()
        )
    }

    // On demand manual backup request
    fun scheduleManualBackupRequest(manualBackupParams: ManualBackupParams, config: ManualBackupWorkerConfig) {
        Logger.debug("Schedule:  [${config.workType} with config: [$config]")
        // Only the network constraint applies here; charging and battery level are not required.
        // The request is expedited, and once the app's expedited quota is used up WorkManager runs
        // it as ordinary work instead. Its input comes from manualBackupParams.toWorkData(), not
        // from WORK_NAME_KEY.
        val build = Constraints.Builder()
            .setRequiredNetworkType(if (config.isBackupOnWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .build()

        val builder = OneTimeWorkRequest.Builder(ManualBackupWorker::class.java)
            .setConstraints(build)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setInputData(manualBackupParams.toWorkData())

        applyTags(builder, config.workType)

        workManager.enqueueUniqueWork(
            config.workType.workName,
            ExistingWorkPolicy.REPLACE,
            builder.build()
        )
    }

    /**
     * Uses the same ManualBackupWorker class as the on-demand request, but under the config's type
     * (AFTER_SETTINGS_CHANGE_BACKUP from the factory). It therefore does not replace MANUAL_BACKUP
     * work. It adds full constraints and the initial delay, and it is not expedited.
     */
    fun scheduleManualBackupWork(config: CheckBackupAfterSettingsChangeWorkConfig) {
        Logger.debug("Schedule:  [${config.workType}] with config: [$config]")

        val build = Constraints.Builder()
            .setRequiredNetworkType(if (config.isBackupOnWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .setRequiresCharging(config.isBackupOnPowerOnly)
            .setRequiresBatteryNotLow(config.isBackupNoOnLowBattery)
            .build()

        val builder = OneTimeWorkRequest.Builder(ManualBackupWorker::class.java)
            .setConstraints(build)

        builder.setInputData(
            Data.Builder()
                .put("WORK_NAME_KEY", config.workType.workName)
                .build()
        )

        applyTags(builder, config.workType)

        applyInitialDelay(builder, config.initialTimeDelay)

        workManager.enqueueUniqueWork(
            config.workType.workName,
            ExistingWorkPolicy.REPLACE,
            builder.build()
        )
    }

    /**
     * Always uses KEEP, so calling this again with a changed interval does not alter an analysis
     * that is already scheduled under the same name.
     */
    fun scheduleBackupPeriodicAnalysis(config: AnalyzeBackupWorkerConfig) {
        Logger.info("Schedule: [${config.workType} with config: [$config]")
        val builder = PeriodicWorkRequest.Builder(
            BackupPeriodicAnalysisWorker::class.java,
            config.interval,
            config.intervalTimeUnit,
            config.flexInterval,
            config.flexIntervalTimeUnit
        )

        applyTags(builder, config.workType)

        workManager.enqueueUniquePeriodicWork(
            config.workType.workName,
            ExistingPeriodicWorkPolicy.KEEP,
            builder.build()
        )
    }

    /**
     * Runs OneTimeBackupWorker with the full constraint set and the initial delay computed from
     * the pause.
     */
    fun scheduleOneTimeBackupAfterInterruption(config: ManualBackupAfterInterruptionWorkerConfig) {
        Logger.debug("Schedule:  [${config.workType} with config: [$config]")

        val build = Constraints.Builder()
            .setRequiredNetworkType(if (config.isBackupOnWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .setRequiresCharging(config.isBackupOnPowerOnly)
            .setRequiresBatteryNotLow(config.isBackupNoOnLowBattery)
            .build()

        val builder = OneTimeWorkRequest.Builder(OneTimeBackupWorker::class.java)
            .setConstraints(build)

        builder.setInputData(
            Data.Builder()
                .put("WORK_NAME_KEY", config.workType.workName)
                .build()
        )

        applyTags(builder, config.workType)

        applyInitialDelay(builder, config.initialTimeDelay)

        workManager.enqueueUniqueWork(
            config.workType.workName,
            ExistingWorkPolicy.REPLACE,
            builder.build()
        )
    }

    /**
     * Takes the same steps as the after-interruption method. Because the unique name comes from
     * config.workType, the two requests can exist side by side when their types differ.
     */
    fun scheduleOneTimeBackupAfterPause(config: ManualBackupAfterPauseWorkerConfig) {
        Logger.debug("Schedule:  [${config.workType} with config: [$config]")

        val build = Constraints.Builder()
            .setRequiredNetworkType(if (config.isBackupOnWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .setRequiresCharging(config.isBackupOnPowerOnly)
            .setRequiresBatteryNotLow(config.isBackupNoOnLowBattery).build()

        val builder = OneTimeWorkRequest.Builder(OneTimeBackupWorker::class.java)
            .setConstraints(build)

        builder.setInputData(
            Data.Builder()
                .put("WORK_NAME_KEY", config.workType.workName)
                .build()
        )

        applyTags(builder, config.workType)

        applyInitialDelay(builder, config.initialTimeDelay)

        workManager.enqueueUniqueWork(
            config.workType.workName,
            ExistingWorkPolicy.REPLACE,
            builder.build()
        )
    }

    /**
     * Watches content URIs, so the work starts when content under those URIs changes and the other
     * constraints are met.
     */
    fun scheduleTriggerBackup(config: TriggerWorkerConfig) {
        Logger.info("Schedule:  [${config.workType} with config: [$config]")
        val updateIntervals = config.triggerUpdateIntervals
        // setTriggerContentUpdateDelay sets the minimum wait after a detected change before the
        // work runs. setTriggerContentMaxDelay caps the total wait from the first detected change.
        // Both values come from the factory's backoff config.
        val build = Constraints.Builder()
            .setRequiredNetworkType(if (config.isBackupOnWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .setRequiresCharging(config.isBackupOnPowerOnly)
            .setRequiresBatteryNotLow(config.isBackupNoOnLowBattery)
            .setTriggerContentMaxDelay(updateIntervals.maxDelay, updateIntervals.timeUnit)
            .setTriggerContentUpdateDelay(updateIntervals.updateDelayMin, updateIntervals.timeUnit)

        // The true flag also makes changes to descendant URIs trigger the work. With an empty set,
        // no content trigger is added.
        config.triggerUris.forEach { uri ->
            build.addContentUriTrigger(uri, true)
        }

        // A one-time request with content triggers fires at most once, so reacting to further
        // changes takes another call to this method.
        val builder = OneTimeWorkRequest.Builder(ContinuousBackupWorker::class.java)
            .setConstraints(build.build())

        builder.setInputData(
            Data.Builder()
                .put("WORK_NAME_KEY", config.workType.workName)
                .build()
        )

        applyTags(builder, config.workType)

        applyInitialDelay(builder, config.initialTimeDelay)

        workManager.enqueueUniqueWork(
            config.workType.workName,
            ExistingWorkPolicy.REPLACE,
            builder.build()
        )
    }

    companion object {
        /**
         * Groups the three types that resume a backup; UniqueWorkType gives each of them the
         * ONE_TIME_BACKUP tag.
         */
        val RESUME_WORK_NAMES: List<UniqueWorkType> = listOf(
            UniqueWorkType.RESUME_MANUAL_BACKUP_AFTER_PAUSE,
            UniqueWorkType.RESUME_MANUAL_BACKUP_AFTER_INTERRUPTION,
            UniqueWorkType.AFTER_SETTINGS_CHANGE_BACKUP
        )
    }
}
