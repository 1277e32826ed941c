package com.ralrorel.mobile

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.os.PersistableBundle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.systemjob.SystemJobService
import app.backup.schedule.UniqueWorkType
import app.model.ResourceKind
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ralrorel.cyberb2c.R
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PhoneContent
import standin.desktop.DesktopStandIn
import standin.offMain
import standin.pairComputer
import standin.waitFor

/**
 * What the running app (the manifest's App) reports in the background: the weekly protection check's reminder (B4),
 * run when due as Android runs WorkManager's job, and the servers the crash reports name (B12).
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundReportsJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var desktop: DesktopStandIn? = null

    @After
    fun tearDown() {
        desktop?.stop()
    }

    /** B4: a week after the start, on a phone with nothing backed up, the protection check posts its reminder. */
    @Test
    fun theWeeklyProtectionCheckRemindsAPhoneWithNothingBackedUp() {
        val workManager = WorkManager.getInstance(app) as WorkManagerImpl
        val work = UniqueWorkType.CHECK_PROTECTION.workName
        fun planned() = workManager.getWorkInfosForUniqueWork(work).get().filter { it.state == WorkInfo.State.ENQUEUED }
        waitFor("the check planned") { planned().isNotEmpty() }
        val check = planned().single()
        val id = check.id.toString()
        // A week goes by: the check's period began one period earlier.
        offMain {
            val specs = workManager.workDatabase.workSpecDao()
            specs.setLastEnqueueTime(id, specs.getWorkSpec(id)!!.lastEnqueueTime - TimeUnit.DAYS.toMillis(7))
        }

        // Android starts the job WorkManager scheduled for the check (its extras name the work).
        val job = PersistableBundle().apply {
            putString("EXTRA_WORK_SPEC_ID", id)
            putInt("EXTRA_WORK_SPEC_GENERATION", check.generation)
            putBoolean("EXTRA_IS_PERIODIC", true)
        }
        Robolectric.setupService(SystemJobService::class.java)
            .onStartJob(JobParameters(null, null, 0, job, null, null, 0, false, false, false, null, null, null))

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("the reminder") { notifications.allNotifications.isNotEmpty() }
        val reminder = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.status_bar_notification_no_backup_state_title), reminder.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.status_bar_notification_no_backup_state_text), reminder.extras.getString(Notification.EXTRA_TEXT))
    }

    /** B12: after a backup into a paired computer the crash reports name the phone's servers and the computer. */
    @Test
    fun afterABackupTheCrashReportsNameTheServers() {
        val keys = FirebaseCrashlytics.getInstance().customKeys.apply { clear() } // the stand-in's are the process's: none from earlier tests
        val desktop = DesktopStandIn().start().also { desktop = it }
        PhoneContent(app).contact("Ann")
        val computer = pairComputer(desktop)
        offMain { computer.health.onPinDigits(ResourceKind.toInt(setOf(ResourceKind.Contacts)), null) }

        assertEquals(desktop.url + "wrm/", keys["Desktop server"])
        assertTrue(keys["Mobile servers"], keys["Mobile servers"]!!.contains("local (standin)"))
    }
}
