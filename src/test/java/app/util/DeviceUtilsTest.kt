package app.util

import android.app.Application
import android.content.pm.PackageManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceUtilsTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun telephonyFollowsTheSystemFeature() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false)
        assertFalse(DeviceUtils.hasTelephony(context))
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        assertTrue(DeviceUtils.hasTelephony(context))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun aWideScreenIsATablet() = assertTrue(DeviceUtils.isTablet(context))

    @Test
    fun aPhoneScreenIsNoTablet() = assertFalse(DeviceUtils.isTablet(context))
}
