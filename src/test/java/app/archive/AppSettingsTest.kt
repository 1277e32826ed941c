package app.archive

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppSettingsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun settingsStartWithTheirDefaultsAndKeepWhatIsWritten() {
        val settings: BackupSettings = AppSettings(context)
        assertTrue(settings.isAutoBackupEnabled())
        assertTrue(settings.isCharging)
        assertFalse(settings.isOffline)
        assertEquals(-1, settings.retryCount)
        assertNull(settings.label)

        settings.setLocked(false)
        settings.setPriority(1643)
        settings.setName("6.3.1.1643")
        settings.isOffline = true
        settings.label = "/sdcard/Download"
        settings.nextRunTime = 99L

        val again: BackupSettings = AppSettings(context)
        assertFalse(again.isAutoBackupEnabled())
        assertEquals(1643, again.retryCount)
        assertEquals("6.3.1.1643", again.accountId)
        assertTrue(again.isOffline)
        assertEquals("/sdcard/Download", again.label)
        assertEquals(99L, again.nextRunTime)
    }

    @Test
    fun theStatusFlowFollowsTheWifiOnlySetting() {
        val settings = AppSettings(context)
        val flow = settings.statusFlow.test()
        settings.isDeleted = true
        settings.isWifiOnly = false
        settings.isDeleted = false
        flow.assertValues(true, false)
    }
}
