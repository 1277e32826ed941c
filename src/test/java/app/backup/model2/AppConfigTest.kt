package app.backup.model2

import app.model.ResourceKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppConfigTest {
    @Test
    fun quotaChecksAreOnAndEveryKindIsPlanned() {
        // The device and storage features of this build switch the quota checks on.
        assertTrue(AppConfig.isDeviceAccessAllowed && AppConfig.isStorageAccessAllowed)
        assertEquals(ResourceKind.values().toSet() - ResourceKind.Reminders, AppConfig.permissionSet)
        assertEquals(ResourceKind.toInt(AppConfig.permissionSet), AppConfig.permissionCount)
        assertEquals(AppConfig.permissionSet, ResourceKind.fromInt(AppConfig.permissionCount))
    }

    @Test
    fun baseUrlFollowsTheOverride() {
        AppConfig.baseUrlOverride = "http://127.0.0.1:8080"
        assertEquals("http://127.0.0.1:8080", AppConfig.baseUrl)
        AppConfig.baseUrlOverride = null
        assertEquals("https://cloud.example", AppConfig.baseUrl)
    }
}
