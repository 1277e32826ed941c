package com.ralrorel.mobile

import org.robolectric.RuntimeEnvironment
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.destination.cloud.CloudDestinationItem
import app.di.DestinationFactory
import app.di.DestinationType
import battery.BatteryOptimizationDialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ralrorel.mobile.service.worker.workers.UpdateAvailableWorker
import kotlinx.coroutines.runBlocking
import logging.Logger2
import notifications.NotificationsPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The start (jobs.md §1.1): the App of the manifest runs onCreate whole, and screens and workers inject from it. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app: App = RuntimeEnvironment.getApplication() as App

    @Test
    fun onCreateBuildsTheGraphAndStartsTheDestinationWatcher() {
        // Both components are built.
        assertNotNull(App.getInfrastructureComponent())
        assertNotNull(App.appComponent().backupWorksManager())

        // The crash tree planted first passes a logged throwable to Crashlytics (job B12).
        val failure = IllegalStateException("start")
        Logger2.e(failure)
        assertTrue(FirebaseCrashlytics.getInstance().recordedExceptions.contains(failure))

        // The destination watcher marks the initial backups in the database and schedules the
        // works: with no destination that has started a backup, the weekly protection check is scheduled
        // (the periodic analysis needs an active backup).
        val workManager = WorkManager.getInstance(app)
        var works = workManager.getWorkInfosForUniqueWork("CHECK_PROTECTION_WORK_NAME").get()
        for (i in 0 until 50) {
            if (works.isNotEmpty() && app.getDatabasePath("Storage.db").exists()) break
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
            works = workManager.getWorkInfosForUniqueWork("CHECK_PROTECTION_WORK_NAME").get()
        }
        assertTrue(works.isNotEmpty())
        assertTrue(app.getDatabasePath("Storage.db").exists())
    }

    @Test
    fun presenterFragmentAndWorkerGetTheirMembers() {
        assertNotNull(NotificationsPresenter().settingsInteractor)
        assertNotNull(BatteryOptimizationDialogFragment().batteryOptimizationInteractor)
        val worker = TestListenableWorkerBuilder<UpdateAvailableWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
    }

    @Test
    fun aDestinationIsBuiltThroughTheInfrastructureChildComponent() {
        // createCloudComponent wires the whole per-destination graph; a missing or cyclic binding
        // fails here.
        val destination = DestinationFactory(App.getInfrastructureComponent())
            .createDestination(ID, ARCHIVE, DestinationType.CLOUD, "https://cloud.example/", null, true)
        assertTrue(destination is CloudDestinationItem)
        assertEquals(ID, destination.id)
    }

    private companion object {
        // Destination and archive ids are UUIDs.
        const val ID = "5f1d3c2a-0000-4000-8000-000000000001"
        const val ARCHIVE = "5f1d3c2a-0000-4000-8000-0000000000a1"
    }
}
