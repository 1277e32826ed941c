package app.util

import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import app.archive.AppSettings
import app.archive2.DestinationSettingsState
import app.di.DestinationRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTelephony
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DefaultSmsHelperTest {
    // The SMS steps never reach the destinations.
    private val noDestinations = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DestinationRepository::class.java)) { _, _, _ ->
        throw UnsupportedOperationException()
    } as DestinationRepository

    @Test
    fun theReplacedDefaultAppIsRememberedAndOfferedBackAfterTheRestore() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val settings = DestinationSettingsState(noDestinations, AppSettings(activity))
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms")

        DefaultSmsHelper.promptChangeDefaultSms(activity, settings)
        assertEquals("com.example.sms", settings.deviceName)
        assertTrue(settings.isRestoreSupported)

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(activity.packageName)
        assertTrue(DefaultSmsHelper.isDefaultSmsApp(activity))
        DefaultSmsHelper.restoreDefaultSmsApp(activity, settings)
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertFalse(settings.isRestoreSupported)
    }
}
