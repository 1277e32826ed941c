package app.backup.works

import android.app.Application
import android.os.Messenger
import android.provider.ContactsContract
import android.provider.MediaStore
import androidx.work.Configuration
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.archive.AppSettings
import app.archive.BackupRepositoryImpl
import app.archive2.ArchiveDeviceLoader
import app.archive2.BackupController
import app.archive2.DestinationSettingsState
import app.backup.control.BackupStatusController
import app.backup.schedule.BackupWorkScheduler
import app.backup.schedule.ScheduleConfigFactory
import app.backup.schedule.UniqueWorkType
import app.backups.permissions.PermissionsCheckInteractor
import app.model.ResourceKind
import app.notification.NotificationPresenter
import app.operation.ManualBackupParams
import app.operation.OperationTracker
import app.operation2.TimeInterval
import backup.protection.BackupWorkHandler
import com.ralrorel.mobile.service.worker.workers.UpdateAvailableWorker
import com.ralrorel.mobile.domain.storage.openDatabase
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import permissions.hibernation.PermAutoResetAppHibernationInteractor
import standin.EngineDestination
import standin.proxy

/**
 * The background jobs as BackupWorksManager plans them into WorkManager (work-testing): continuous
 * backup on content changes (B1), the expedited manual backup (B2), the periodic analysis (B3) and
 * protection check (B4), re-planning (B7), and pause SHORT/LONG/STOP.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupWorksManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val workManager: WorkManager = run {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        WorkManager.getInstance(context)
    }
    private val db = openDatabase(context)
    private val engine = EngineDestination(db)
    private val settings = DestinationSettingsState(engine.repository, AppSettings(context))
    private val status = BackupStatusController(engine.repository, settings)
    private val sync = proxy<app.sync2.DestinationSync> { _, _ -> io.reactivex.Completable.complete() }
    private val handler = BackupWorkHandler(
        context, engine.repository, settings, proxy<analysis.DestinationApi> { _, _ -> io.reactivex.Completable.complete() },
        BackupController(engine.repository, sync, ArchiveDeviceLoader(engine.repository)),
        NotificationPresenter(context), status, sync, PermissionsCheckInteractor(context),
        PermAutoResetAppHibernationInteractor(context, settings)
    )
    private val scheduler = BackupWorkScheduler(context)
    private val configs = ScheduleConfigFactory(settings, status)
    private val manager = BackupWorksManager(
        scheduler, engine.repository, settings, BackupRepositoryImpl(db), status, handler, configs
    )

    init {
        // OperationTracker's count is static: a worker the App's WorkManager ran in an earlier test class may still be
        // winding down (its coroutine polls once a second), and updateWorks plans nothing while an operation runs.
        for (i in 0 until 50) if (OperationTracker.isRunning()) Thread.sleep(100) else break
    }

    /**
     * The work planned under [type]'s name and not cancelled. Without the App's component a worker can't be made
     * here, so a work WorkManager starts at once (periodic, unconstrained) ends FAILED; it was planned all the same.
     */
    private fun pending(type: UniqueWorkType): WorkInfo? =
        workManager.getWorkInfosForUniqueWork(type.workName).get().singleOrNull { it.state != WorkInfo.State.CANCELLED }

    /** A destination whose first backup has started, for contacts and photos, with continuous backup on. */
    private fun startContinuousBackup() {
        settings.isPaused = true // the flag continuous backup is kept under
        engine.info.observe {
            it.firstBackupStarted = true
            it.desiredResources = ResourceKind.toInt(setOf(ResourceKind.Contacts, ResourceKind.Photos))
        }
    }

    @Test
    fun continuousBackupWaitsForContentChangesUnderTheSettingsConstraints() {
        startContinuousBackup()
        settings.isWifiOnly = true
        settings.isNotificationsEnabled = true // read as "on power only"

        manager.updateWorks()

        val trigger = pending(UniqueWorkType.TRIGGER_BACKUP)!!
        assertEquals(WorkInfo.State.ENQUEUED, trigger.state)
        assertEquals(NetworkType.UNMETERED, trigger.constraints.requiredNetworkType)
        assertTrue(trigger.constraints.requiresCharging())
        val uris = trigger.constraints.contentUriTriggers.map { it.uri }
        assertTrue(ContactsContract.Contacts.CONTENT_URI in uris)
        assertTrue(MediaStore.Images.Media.EXTERNAL_CONTENT_URI in uris)
        assertFalse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI in uris)
        // A started backup needs no protection reminder.
        assertNull(pending(UniqueWorkType.CHECK_PROTECTION))
    }

    @Test
    fun withoutAStartedBackupOnlyTheWeeklyProtectionCheckIsPlanned() {
        val updateAvailable = OneTimeWorkRequestBuilder<UpdateAvailableWorker>().setInitialDelay(1, TimeUnit.DAYS).build()
        workManager.enqueueUniqueWork(UniqueWorkType.UPDATE_AVAILABLE.workName, ExistingWorkPolicy.REPLACE, updateAvailable)

        manager.updateWorks()

        assertNull(pending(UniqueWorkType.TRIGGER_BACKUP))
        // B5: the update-available work, which nothing plans, is cancelled by every re-plan.
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfoById(updateAvailable.id).get()!!.state)
        val check = pending(UniqueWorkType.CHECK_PROTECTION)!!
        assertEquals(TimeUnit.DAYS.toMillis(7), check.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(TimeUnit.HOURS.toMillis(4), check.periodicityInfo!!.flexIntervalMillis)
    }

    @Test
    fun nothingIsReplannedWhileABackupRuns() {
        OperationTracker.getRunningCount().incrementAndGet() // as a backup worker's payload does
        try {
            manager.updateWorks()
        } finally {
            OperationTracker.getRunningCount().decrementAndGet()
        }
        assertNull(pending(UniqueWorkType.CHECK_PROTECTION))
    }

    /** B1 as B7 re-plans it: the first backup of a plan starting (continuous on) backs up at once and arms the content trigger. */
    @Test
    fun aStartedPlanBacksUpAtOnceAndArmsTheContentTrigger() {
        settings.isPaused = true // the flag continuous backup is kept under
        manager.startUpdatingWorksOnDestinationChanges()
        waitUntil { pending(UniqueWorkType.CHECK_PROTECTION) != null } // nothing started yet: only the reminder
        Thread.sleep(1000) // the change stream's first reading (skipped as the start's) is taken on Room's query thread

        engine.info.observe {
            it.firstBackupStarted = true
            it.desiredResources = ResourceKind.toInt(setOf(ResourceKind.Contacts))
        }

        waitUntil { pending(UniqueWorkType.TRIGGER_BACKUP) != null && pending(UniqueWorkType.AFTER_SETTINGS_CHANGE_BACKUP) != null }
        val uris = pending(UniqueWorkType.TRIGGER_BACKUP)!!.constraints.contentUriTriggers.map { it.uri }
        assertTrue(ContactsContract.Contacts.CONTENT_URI in uris)
    }

    private fun waitUntil(done: () -> Boolean) {
        for (i in 0 until 50) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(100)
        }
        assertTrue("not planned in 5 s; running=${OperationTracker.getRunningCount().get()} " + UniqueWorkType.values().map { it to pending(it)?.state }, done())
    }

    @Test
    fun periodicAnalysisRunsEveryEightHours() {
        scheduler.scheduleBackupPeriodicAnalysis(configs.createAnalyzeConfig())

        val analysis = pending(UniqueWorkType.ANALYZE_BACKUP)!!
        assertEquals(TimeUnit.HOURS.toMillis(8), analysis.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(TimeUnit.MINUTES.toMillis(30), analysis.periodicityInfo!!.flexIntervalMillis)
    }

    @Test
    fun manualBackupIsExpeditedAndCarriesItsParams() {
        val params = ManualBackupParams(true, engine.id, null, false, 7)
        scheduler.scheduleManualBackupRequest(params, configs.createManualBackupConfig())

        val work = pending(UniqueWorkType.MANUAL_BACKUP)!!
        val spec = (workManager as WorkManagerImpl).workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!
        assertTrue(spec.expedited)
        assertEquals(engine.id, spec.input.getString(ManualBackupParams.MANUAL_BACKED_UP_ITEM_KEY))
        assertEquals(7, spec.input.getInt(ManualBackupParams.MESSENGER_ID_KEY, -1))
    }

    @Test
    fun pauseDelaysTheResumeUntilThePauseEnds() {
        startContinuousBackup()
        settings.isRoaming = false // the flag that shortens pauses to minutes
        for ((type, offset) in listOf(TimeInterval.SHORT to TimeUnit.HOURS.toMillis(1), TimeInterval.LONG to TimeUnit.DAYS.toMillis(1))) {
            manager.handlePause(type, engine.id)

            assertEquals(type, engine.info.getBackupInfo().pauseType)
            val resume = pending(UniqueWorkType.RESUME_MANUAL_BACKUP_AFTER_PAUSE)!!
            assertTrue("$type: ${resume.initialDelayMillis}", resume.initialDelayMillis in (offset - 60_000)..offset)
        }

        manager.handlePause(TimeInterval.STOP, engine.id)
        assertEquals(TimeInterval.STOP, engine.info.getBackupInfo().pauseType)

        // Resuming (pause NONE) leaves a destination with unbacked kinds due at once.
        manager.handlePause(TimeInterval.NONE, engine.id)
        val info = engine.info.getBackupInfo()
        assertEquals(TimeInterval.NONE, info.pauseType)
        assertEquals(0L, info.startAt)
        assertFalse(info.disabled)
    }

    @Test
    fun cancellingABackupCompletesThroughItsMessenger() {
        var completed = false
        handler.cancelBackup(true, engine.id, Messenger(app.backup.control.CompletionHandler { completed = true }))
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        Thread.sleep(200)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertTrue(completed)
    }
}
