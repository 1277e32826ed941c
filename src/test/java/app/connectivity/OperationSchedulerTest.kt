package app.connectivity

import android.app.Application
import app.archive.AppSettings
import app.archive2.DestinationSettingsState
import app.backup.dashboard.BackupDashboard.ProcessState
import app.backup.dashboard.BackupDashboard.ProcessType
import app.backup.model2.PermissionHelper
import app.di.PinEntryListener
import app.model.ResourceKind
import com.ralrorel.mobile.domain.exception.CancelException
import com.ralrorel.mobile.domain.storage.openDatabase
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.EngineDestination

/**
 * Queueing of the analysis and backup operations (jobs B1, B2 and the manual backup U5): one
 * operation of each kind per destination, analyses and backups never at the same time, and cancels
 * that stop an operation running or not yet started.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OperationSchedulerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = openDatabase(context)

    /** The destination's runner (BackupRunner in the app): it records each run and holds it until released. */
    private val runs = object : PinEntryListener {
        val started = LinkedBlockingQueue<String>()
        val release = Semaphore(0)
        override fun onPinDigits(resourceKinds: Int, pin: CharArray?) {
            started += "backup $resourceKinds ${pin?.concatToString()}"
            release.acquire()
        }
        override fun onPinCleared(resourceKinds: Int) {
            started += "analysis $resourceKinds"
            release.acquire()
        }
    }
    private val engine = EngineDestination(db, roles = mapOf("getHealth" to runs))
    private val scheduler = OperationScheduler(
        context, engine.repository,
        DestinationSettingsState(engine.repository, AppSettings(context))
    )
    private val contacts = ResourceKind.toInt(setOf(ResourceKind.Contacts))

    @Before
    fun contactsArePlannedAndAllowed() {
        engine.info.observe { it.desiredResources = ResourceKind.toInt(setOf(ResourceKind.Contacts, ResourceKind.Messages)) }
        shadowOf(context).grantPermissions(*PermissionHelper.getRequiredPermissions(ResourceKind.Contacts).toTypedArray())
    }

    private fun next() = runs.started.poll(10, TimeUnit.SECONDS)

    @Test
    fun aBackupWaitsForTheRunningAnalysisAndRunsOncePerDestination() {
        val analysis = scheduler.getDestinationItem(engine.id)
        assertEquals("analysis $contacts", next())

        val backup = scheduler.unlockDestinationItem(engine.id, "secret".toCharArray())
        assertTrue(scheduler.isDestinationReady(engine.id))
        // Asked again while registered: the same operation, the second password goes unused.
        assertTrue(backup === scheduler.unlockDestinationItem(engine.id, "other".toCharArray()))
        assertNull(runs.started.poll(500, TimeUnit.MILLISECONDS))

        runs.release.release()
        assertTrue(analysis.blockingAwait(10, TimeUnit.SECONDS))
        // Only the permitted kinds run (messages aren't allowed); the backup has its password.
        assertEquals("backup $contacts secret", next())
        runs.release.release()
        assertTrue(backup.blockingAwait(10, TimeUnit.SECONDS))
        assertEquals(ProcessType.BACKUP to ProcessState.FINISH, engine.dashboard.currentProcess.let { it.processType to it.processState })
        assertNull(runs.started.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun cancelsStopARunningBackupAndAnAnalysisNotYetStarted() {
        val backup = scheduler.unlockDestinationItem(engine.id, null)
        assertEquals("backup $contacts null", next())
        val analysis = scheduler.getDestinationItem(engine.id)

        scheduler.cancelAllAnalyses()
        assertTrue(analysis.blockingGet() is CancelException)
        scheduler.loadDestination(engine.id)
        assertTrue(backup.blockingGet() is CancelException)

        // The runner never saw the analysis; the dashboard shows the backup's end with its cause.
        assertNull(runs.started.poll(300, TimeUnit.MILLISECONDS))
        val process = engine.dashboard.currentProcess
        assertEquals(ProcessType.BACKUP to ProcessState.ERROR, process.processType to process.processState)
        assertTrue(process.lastProgress!!.error is CancelException)
        assertFalse(scheduler.isDestinationReady(engine.id))
    }
}
