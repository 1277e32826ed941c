/*
 * Keeps the scheduled trigger, continuous-backup, analysis, protection-check and resume works
 * consistent with destination settings and backup state. Many paths end in the synchronized
 * updateWorks. It does nothing while OperationTracker reports a running operation. Otherwise it
 * first chooses between trigger work, periodic analysis or cancelling backup works, then
 * reconciles the protection check and cancels the update-available work. Setting changes, pauses
 * and changes to the resources to back up each cancel or schedule specific works first. Manual
 * backup and cancellation are exposed as Completables that finish when a Messenger callback counts
 * down a latch.
 */
package app.backup.works

import android.annotation.SuppressLint
import android.os.Messenger
import app.archive.BackupInfo
import app.archive.BackupRepository
import app.archive2.DestinationSettingsState
import app.backup.control.BackupStatusController
import app.backup.control.CompletionHandler
import app.backup.control.MessengerRegistry
import backup.protection.BackupWorkHandler
import app.backup.schedule.BackupWorkScheduler
import app.backup.schedule.ScheduleConfigFactory
import app.backup.schedule.UniqueWorkType
import app.di.DestinationRepository
import logging.Logger2
import app.model.ResourceKind
import app.operation.ManualBackupParams
import app.operation.OperationTracker
import app.operation2.TimeInterval
import app.util.BackgroundExecutor
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Flowable
import java.util.concurrent.CountDownLatch

class BackupWorksManager(
    private val workScheduler: BackupWorkScheduler,
    private val destinationManager: DestinationRepository,
    private val settingsInteractor: DestinationSettingsState,
    private val backupStateWatcher: BackupRepository,
    private val backupInfoMarker: BackupStatusController,
    private val backupWorkHandler: BackupWorkHandler,
    private val configProducer: ScheduleConfigFactory
) {
    /**
     * Seeded with Unit because combineLatest emits only after every source has emitted once, so
     * updates flow as soon as the repository emits.
     */
    private val resourceChangeSubject: io.reactivex.processors.BehaviorProcessor<Unit> = io.reactivex.processors.BehaviorProcessor.createDefault(Unit)
    /**
     * Emits Unit whenever either source emits after both have a value; the values themselves are
     * ignored.
     */
    private val updatesObservable: Flowable<Unit> = Flowable.combineLatest(
        backupStateWatcher.observeUpdates(), resourceChangeSubject
    ) { _: Unit, _: Unit -> }

    // Runs the block and completes the emitter once the block has counted the latch down.
    private fun awaitLatchBlock(block: (CountDownLatch) -> Unit, emitter: CompletableEmitter) {
        try {
            CountDownLatch(1).apply {
                block(this)
                // Blocks the subscribing thread until the callback set up by block counts down; an
                // exception thrown by block, or an interrupt while waiting, goes to onError
                // instead.
                await()
            }
            emitter.onComplete()
        } catch (e: Exception) {
            emitter.onError(e)
        }
    }

    private fun isProtectionCheckNeeded(): Boolean {
        Logger2.debug("Check Protection dependency params:" +
                "allow: [${settingsInteractor.isSyncAllowed}" +
                " and active backups not empty: [${getActiveBackups().isNotEmpty()}]"
        )
        // The check is scheduled only when sync is allowed and no destination has started its
        // first backup; getActiveBackups is evaluated again here, separately from the log line.
        return settingsInteractor.isSyncAllowed && getActiveBackups().isEmpty()
    }

    private fun shouldScheduleTrigger(data: FinishingWorkData): Boolean {
        val workName = UniqueWorkType.TRIGGER_BACKUP.workName
        // Example: if the trigger work is still unfinished, it is scheduled again only when data
        // names that same work and sets the force flag; otherwise an existing trigger is left
        // alone.
        return !workScheduler.hasUnfinishedUniqueWork(workName) || data.shouldForceReschedule(workName)
    }

    private fun updateBackupOrAnalyzeWorks(data: FinishingWorkData) {
        Logger2.debug("Update backup or analyze works with FinishingWorkData: [$data]")
        val activeBackups = getActiveBackups()
        // No destination has started a first backup, so there is nothing for continuous backup or
        // analysis to run for.
        if (activeBackups.isEmpty()) {
            Logger2.error("Active backups is empty.")
            workScheduler.cancelContinuousBackupOrAnalyze()
            return
        }

        when {
            settingsInteractor.isPaused -> scheduleTriggerWork(data, activeBackups)
            // Supported-and-active cancels backup works and schedules periodic analysis in their
            // place.
            settingsInteractor.isSupportedAndActive -> disableBackupWorks()
            else -> {
                Logger2.error("No backup or analyze work applicable to schedule. Cancel all backup works.")
                workScheduler.cancelBackup()
            }
        }
    }

    private fun scheduleCheckProtection() {
        if (isProtectionCheckNeeded()) {
            Logger2.error("Schedule Chek Protection")
            workScheduler.scheduleCheckProtection(
                config = configProducer.createCheckProtectionConfig()
            )
        } else {
            Logger2.error("Check Protection work is canceled.")
            workScheduler.cancelCheckProtection()
        }
    }

    private fun updateMiscWorks(data: FinishingWorkData) {
        // data is only logged here; misc works do not depend on it.
        Logger2.error("Update misc works with FinishingWorkData: [$data].")
        scheduleCheckProtection()
        cancelPeriodicWorks()
    }

    private fun cancelPeriodicWorks() {
        workScheduler.cancelUpdateAvailable()
    }

    private fun disableBackupWorks() {
        Logger2.error("Backup is off. Cancel all backup works.")
        workScheduler.cancelBackup()
        workScheduler.scheduleBackupPeriodicAnalysis(configProducer.createAnalyzeConfig())
    }

    private fun hasUrisToObserve(activeBackups: List<BackupInfo>): Boolean {
        // Distinct resource kinds that ResourceKind.fromInt yields for each active backup's
        // desiredResources, merged into one ordered set.
        val allResources = activeBackups.flatMapTo(linkedSetOf()) {
            ResourceKind.fromInt(it.desiredResources)
        }
        val urisByCategory = app.backup.control.urisByCategory
        return allResources.flatMapTo(linkedSetOf()) {
            // getValue throws NoSuchElementException if a kind has no entry in urisByCategory.
            urisByCategory.getValue(it)
        }.isNotEmpty()
    }

    private fun getActiveBackups(): List<BackupInfo> {
        // A destination counts as active only when it has backup info whose first backup has
        // started; all others are dropped.
        val activeBackups = destinationManager.destinations.mapNotNull {
            (it.destinationInfo.findBackupInfo())?.takeIf{it.firstBackupStarted}
        }
        return activeBackups
    }

    private fun getOneTimeWorkers(): List<UniqueWorkType> {
        Logger2.error("Get One Time Workers.")
        // Keeps only those resume work types whose unique work is still unfinished, so the caller
        // can restore them after cancelling all backup works.
        return BackupWorkScheduler.RESUME_WORK_NAMES.filter {
            workScheduler.hasUnfinishedUniqueWork(it.workName).also { hasWork ->
                if (hasWork) Logger2.debug("Get One Time Workers. Add: [$it]")
            }
        }
    }

    private fun scheduleTriggerWork(data: FinishingWorkData, activeBackups: List<BackupInfo>) {
        Logger2.error("Backup will be handled by a trigger work.")
        Logger2.debug("Check an maybe schedule a trigger work with finishingWorkName: [${data.finishingWorkName}], activeBackups: [$activeBackups]")
        // With no URIs there is nothing for a trigger to watch; the trigger is cancelled unless it
        // is the work currently reporting completion.
        if(!hasUrisToObserve(activeBackups)){
            Logger2.error("There are no URIs to observe. Maybe cancel trigger work.")
            if (!data.isFinishingWork(UniqueWorkType.TRIGGER_BACKUP.workName)) {
                workScheduler.cancelTriggerBackup()
            }
            return
        }
        if (shouldScheduleTrigger(data)) {
            Logger2.error("Schedule trigger work.")
            // Same URI set as hasUrisToObserve computes, rebuilt here and passed into the trigger
            // config.
            val allResources = activeBackups.flatMapTo(linkedSetOf()) { dest ->
                ResourceKind.fromInt(dest.desiredResources)
            }
            val urisByCategory = app.backup.control.urisByCategory
            workScheduler.scheduleTriggerBackup(
                configProducer.createTriggerConfig(
                    allResources.flatMapTo(
                        linkedSetOf()
                    ) { urisByCategory.getValue(it) }
                )
            )
        }
    }

    private fun isManualBackupNotPaused(): Boolean {
        Logger2.error("manualBackupWasNotPaused")
        // True while the resume-after-pause unique work is unfinished.
        return workScheduler.hasUnfinishedUniqueWork(UniqueWorkType.RESUME_MANUAL_BACKUP_AFTER_PAUSE.workName)
    }

    private fun resetCheckProtection() {
        // Cancels before re-evaluating, so the check is scheduled from scratch when still needed
        // and stays cancelled otherwise.
        workScheduler.cancelCheckProtection()
        scheduleCheckProtection()
    }

    private fun onResourcesToBackupChanged() {
        Logger2.error("On change in resources to backup.")
        // A settings-change backup is scheduled only when the controller's pause flag is off and
        // the settings report paused; the trigger work is cancelled in every case and may be
        // scheduled again by the following updateWorks.
        if (backupInfoMarker.isBackupPaused.not()
            && settingsInteractor.isPaused
        ) {
            Logger2.error("On change in resources to backup. [1]")
            workScheduler.scheduleManualBackupWork(configProducer.createAfterSettingsChangeConfig())
        }
        workScheduler.cancelTriggerBackup()
    }

    private fun onResourcesInfoChanged() {
        Logger2.error("On [ResourcesToBackupInfo] changed.")
        // Initial-backup markers are recomputed before asking whether any resources are not yet
        // backed up.
        backupInfoMarker.markInitialBackups()
        if (backupInfoMarker.hasNotBackedUpResources() && !(OperationTracker.isRunning())) {
            Logger2.error("On [ResourcesToBackupInfo] changed. [1]")
            onResourcesToBackupChanged()
        }
        // Runs even when the resources branch above was skipped.
        updateWorks()
    }

    private fun rescheduleOneTimeWorkers(list: List<UniqueWorkType>) {
        Logger2.error("Reschedule One Time Workers.")
        // Each listed type is cancelled and scheduled again with a fresh config; any other type
        // only logs a warning.
        list.forEach {
            Logger2.debug("Reschedule work type: [$it]")
            when (it) {
                UniqueWorkType.RESUME_MANUAL_BACKUP_AFTER_PAUSE -> {
                    workScheduler.cancelResumeAfterPause()
                    workScheduler.scheduleOneTimeBackupAfterPause(configProducer.createResumeAfterPauseConfig())
                }

                UniqueWorkType.RESUME_MANUAL_BACKUP_AFTER_INTERRUPTION -> {
                    workScheduler.cancelResumeAfterInterruption()
                    workScheduler.scheduleOneTimeBackupAfterInterruption(configProducer.createResumeAfterInterruptionConfig())
                }

                UniqueWorkType.AFTER_SETTINGS_CHANGE_BACKUP -> {
                    workScheduler.cancelAfterSettingsChange()
                    workScheduler.scheduleManualBackupWork(configProducer.createAfterSettingsChangeConfig())
                }

                else -> Logger2.warn("Work type: [$it] is not handled!")
            }
        }
    }

    private fun createCompletable(block: (CountDownLatch) -> Unit): Completable {
        // The block runs on each subscription, and the subscriber's thread then waits in await
        // until the latch is counted down.
        return Completable.create { emitter -> awaitLatchBlock(block, emitter) }
    }

    @SuppressLint("CheckResult")
    fun startUpdatingWorksOnDestinationChanges() {
        Logger2.error("startUpdatingWorksOnDestinationItemChanges")
        // The initial marking and works pass run on the background executor, not on the calling
        // thread.
        BackgroundExecutor.execute {
            backupInfoMarker.markInitialBackups()
            updateWorks()
        }
        // skip(1) drops the value seen on subscription, so only later, distinct changes to the
        // resources to back up reach onResourcesInfoChanged; the returned disposable is not kept.
        backupStateWatcher.getResourcesToBackup().distinctUntilChanged().skip(1L)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe { onResourcesInfoChanged() }
    }

    @Synchronized
    fun updateWorks(data: FinishingWorkData = FinishingWorkData()) {
        Logger2.debug("updateWorks (${data.finishingWorkName?.let { "with FinishingWorkData: [$data]" } ?: "regular"})")
        // While an operation is running no works change, and the call is not queued; a later call
        // is needed to bring works up to date.
        if (OperationTracker.isRunning()) {
            Logger2.error("Skip [updateWorks].")
            return
        }
        updateBackupOrAnalyzeWorks(data)
        updateMiscWorks(data)
    }

    fun backUp(destinationId: String, password: CharArray?, savePassword: Boolean): Completable =
        createCompletable { latch ->
            val messenger = MessengerRegistry.register(Messenger(CompletionHandler(latch::countDown)))
            val params = ManualBackupParams(true, destinationId, password, savePassword, messenger)
            workScheduler.scheduleManualBackupRequest(params, configProducer.createManualBackupConfig())
        }

    fun cancelBackup(destinationId: String?): Completable =
        createCompletable { latch -> backupWorkHandler.cancelBackup(true, destinationId, Messenger(CompletionHandler(latch::countDown))) }

    fun getWorksUpdates(): Flowable<Unit> = updatesObservable

    fun handlePause(pauseType: TimeInterval, destinationId: String) {
        Logger2.debug("Handle Pause or Cancellation with type: [$pauseType] and destinationId: [$destinationId]")
        // Every destination is paused through the controller first, whatever the type;
        // destinationId is only logged.
        backupInfoMarker.pauseAll(pauseType)
        when (pauseType) {
            TimeInterval.NONE -> Logger2.warn("Pause of type: NONE")
            TimeInterval.STOP -> {
                // STOP clears roaming and reuses the continuous-backup setting path, which itself
                // ends in updateWorks, so updateWorks runs twice for STOP.
                settingsInteractor.isRoaming = false
                onSettingChanged(BackupSetting.CONTINUOUS_BACKUP)
            }
            TimeInterval.SHORT, TimeInterval.LONG -> {
                // Short and long pauses replace the continuous backup or analysis with a
                // continuous backup configured to resume after the pause.
                workScheduler.cancelContinuousBackupOrAnalyze()
                workScheduler.scheduleContinuousBackup(configProducer.createResumeAfterPauseConfig())
            }
            else ->{}
        }

        updateWorks()
    }

    fun onManualBackupFinishedUnsuccessfully() {
        Logger2.error("onManualBackupFinishedUnsuccessfully")
        workScheduler.scheduleOneTimeBackupAfterInterruption(configProducer.createResumeAfterInterruptionConfig())
    }

    fun onManualBackupInterrupted() {
        Logger2.error("onManualBackupFinishedWithInterruption")
        // Resume after interruption is scheduled only while the resume-after-pause work is still
        // unfinished, as isManualBackupNotPaused reports.
        if (isManualBackupNotPaused()) {
            Logger2.error("onManualBackupFinishedWithInterruption. [1]")
            onManualBackupFinishedUnsuccessfully()
        }
    }

    fun onSettingChanged(setting: BackupSetting) {
        Logger2.debug("On settings changed with setting: [$setting]")
        when (setting) {
            BackupSetting.CONTINUOUS_BACKUP -> {
                // When not paused every backup work is cancelled before the controller is updated;
                // the protection check is reset only when not paused and supported-and-active.
                if (!settingsInteractor.isPaused) workScheduler.cancelBackup()
                backupInfoMarker.updateAfterContinuousSettingsChange()
                if (!settingsInteractor.isPaused && settingsInteractor.isSupportedAndActive) resetCheckProtection()
                updateWorks()
            }
            BackupSetting.USE_WI_FI_ONLY,
            BackupSetting.BACKUP_ONLY_WHILE_CHARGING,
            BackupSetting.SAVE_POWER_MODE,
            BackupSetting.DEBUG_CONTINUOUS_BACKUP_SHORT_INTERVALS -> {
                // Unfinished resume works are captured before cancelBackup and scheduled again
                // afterwards with fresh configs, so they pick up the changed constraints.
                val workersToRestore = getOneTimeWorkers()
                workScheduler.cancelBackup()
                rescheduleOneTimeWorkers(workersToRestore)
                updateWorks()
            }
            BackupSetting.NOTIFICATION_PROTECTION_STATUS,
            BackupSetting.NOTIFICATION_NOT_PROTECTED -> resetCheckProtection()
            BackupSetting.ANALYZE_DATA -> {
                // Like the notification branch, this path does not call updateWorks.
                backupInfoMarker.updateAfterContinuousSettingsChange()
                resetCheckProtection()
            }
        }
    }
}
