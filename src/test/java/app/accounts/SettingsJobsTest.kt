package app.accounts

import android.app.Application
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import about.AboutFragment
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.domain.storage.addDestination
import com.ralrorel.mobile.domain.storage.openDatabase
import com.ralrorel.mobile.ui.TheMainActivity
import notifications.NotificationsSettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import settings.ui.MenuOption
import settings.ui.SettingsItemModel

/**
 * Jobs of the Settings tab (area A14) on their screens in the running app (TheMainActivity with the
 * manifest's App); the settings land in the "Settings" preferences that AppSettings keeps.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val settings = app.getSharedPreferences("Settings", Context.MODE_PRIVATE)
    private val activity = run {
        settings.edit().putBoolean("showOnboarding", false).commit()
        openDatabase(app).apply { addDestination("d1") }.close()
        Robolectric.buildActivity(TheMainActivity::class.java).setup().get()
    }

    private fun push(fragment: Fragment): View {
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        ShadowLooper.idleMainLooper()
        return fragment.requireView()
    }

    private fun checked(option: MenuOption, value: Boolean) = SettingsItemModel(option).apply { isChecked = value }

    /** T1: the Wi-Fi-only switch is stored as the backup setting. */
    @Test
    fun wifiOnlySwitchIsStored() {
        val fragment = SettingsFragment.newInstance()
        push(fragment)

        fragment.presenter.onCheckClick(checked(MenuOption.INTERNET_TYPE, true))

        assertTrue(settings.getBoolean("backupOnWifiOnly", false))
    }

    /** With continuous backup off and a destination set up, turning it on is stored, not switched back off. */
    @Test
    fun continuousBackupSwitchTurnsItOn() {
        settings.edit().putBoolean("continuousBackup", false).commit()
        val fragment = SettingsFragment.newInstance()
        push(fragment)

        fragment.presenter.onCheckClick(checked(MenuOption.CONTINUOUS_BACKUP, true))
        ShadowLooper.idleMainLooper()

        assertTrue(settings.getBoolean("continuousBackup", false))
    }

    /** T4: turning off the "not protected" notification is stored. */
    @Test
    fun notProtectedNotificationSwitchIsStored() {
        val fragment = NotificationsSettingsFragment.newInstance()
        push(fragment)

        fragment.presenter.handleCheckClick(checked(MenuOption.NOTIFICATION_NOT_PROTECTED, false))

        assertFalse(settings.getBoolean("enableNoProtectionNotification", true))
    }

    /** T8: the about screen shows the app's version. */
    @Test
    fun aboutShowsTheVersion() {
        val view = push(AboutFragment.newInstance())

        assertEquals("Version 6.3.1.1643", view.findViewById<TextView>(R.id.about_version).text.toString())
    }
}
