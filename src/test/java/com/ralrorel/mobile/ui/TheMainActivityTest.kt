package com.ralrorel.mobile.ui

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.login.LoginScreen
import backups.BackupsRootFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.domain.storage.addDestination
import com.ralrorel.mobile.domain.storage.openDatabase
import files.FilesRootFragment
import onboarding.OnboardingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import settings.SettingsRootFragment
import java.io.File

/** Job S1: the start routes to onboarding, the migration onboarding or the Backups tab; the tabs switch. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TheMainActivityTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun start(): TheMainActivity {
        val activity = Robolectric.buildActivity(TheMainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun onboardingFrom(activity: TheMainActivity): LoginScreen {
        val top = activity.getTopFragment()
        assertTrue("top screen is $top", top is OnboardingFragment)
        return top!!.requireArguments().getSerializable("from_where") as LoginScreen
    }

    /** What finishing onboarding and adding a destination leave behind. */
    private fun storeDestination() {
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("showOnboarding", false).commit()
        openDatabase(context).apply { addDestination("d1") }.close()
    }

    @Test
    fun firstRunShowsOnboarding() {
        assertEquals(LoginScreen.BACKUPS_LIST, onboardingFrom(start()))
    }

    @Test
    fun legacySettingsDatabaseShowsMigrationOnboarding() {
        File(context.filesDir, "Settings.sqlite").writeBytes(ByteArray(0))
        assertEquals(LoginScreen.MIGRATION, onboardingFrom(start()))
    }

    @Test
    fun storedDestinationShowsBackupsAndBottomNavigationSwitchesTabs() {
        storeDestination()
        val activity = start()
        assertTrue(activity.getTopFragment() is BackupsRootFragment)

        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        for ((item, root) in listOf(
            R.id.action_files to FilesRootFragment::class.java,
            R.id.action_settings to SettingsRootFragment::class.java,
            R.id.action_backups to BackupsRootFragment::class.java,
        )) {
            navigation.selectedItemId = item
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(item, navigation.selectedItemId)
            assertEquals(root, activity.getTopFragment()?.javaClass)
        }
    }
}
