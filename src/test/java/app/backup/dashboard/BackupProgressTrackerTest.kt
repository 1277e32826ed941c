package app.backup.dashboard

import android.app.Application
import app.backup.dashboard.BackupDashboard.ProcessState
import app.backup.dashboard.BackupDashboard.ProcessType
import app.model.ResourceKind
import com.ralrorel.mobile.domain.storage.openDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.ARCHIVE_ID
import standin.EngineDestination

/**
 * What the dashboard shows of a backup (the backup card, the status reporter): each change of
 * state once, the progress as it grows, and the destination's backup info filled in at the start.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupProgressTrackerTest {
    private val engine = EngineDestination(openDatabase(RuntimeEnvironment.getApplication()))
    private val dashboard = engine.dashboard

    @Test
    fun watchersSeeEachStateOnceAndTheProgressAsItGrows() {
        val (states, progress) = dashboard.observeByTag("card")
        val seenStates = states.map { it.processType to it.processState }.test()
        val seenProgress = progress.map { it.getStatistic(ResourceKind.Photos)!!.sizeDone }.distinctUntilChanged().test()

        dashboard.onCancel2()
        val backup = dashboard.newProgress(BackupProgress.OperationType.BACKUP)
        val photos = backup.getOrCreateStatistic(ResourceKind.Photos) { Statistic(ResourceKind.Photos, backup) }
        for (bytes in listOf(1000L, 1000L, 2500L)) {
            photos.sizeDone = bytes
            photos.notifyProgress()
        }
        dashboard.onIdle()
        dashboard.setTag("card")

        seenStates.assertValues(
            ProcessType.BACKUP to ProcessState.START,
            ProcessType.BACKUP to ProcessState.PROGRESS,
            ProcessType.BACKUP to ProcessState.FINISH
        ).assertComplete()
        seenProgress.assertValues(1000L, 2500L).assertComplete()

        // The start of a backup gives the destination's backup info its archive.
        val end = System.currentTimeMillis() + 5000
        while (engine.info.getBackupInfo().archiveId.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(ARCHIVE_ID, engine.info.getBackupInfo().archiveId)
    }
}
