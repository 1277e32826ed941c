package com.ralrorel.mobile.ui

import android.Manifest
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.backup.model.BackupEntity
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import settings.SettingsRootFragment
import standin.StandInApp
import standin.close
import standin.findShownText
import standin.startMainActivity
import standin.waitFor
import standin.waitOnScreen
import java.io.File
import java.util.UUID

/**
 * Job S1: the start routes to onboarding, the migration onboarding or the Backups tab; the bottom bar switches tabs.
 * U16: a start after the notification permission was denied shows its rationale.
 */
@RunWith(RobolectricTestRunner::class)
class TheMainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** The manifest's App, then TheMainActivity, waiting for the first screen. */
    private fun start(): TheMainActivity = startMainActivity()

    private fun onboardingFrom(top: Fragment?): LoginScreen {
        assertTrue("top screen is $top", top is OnboardingFragment)
        return top!!.requireArguments().getSerializable("from_where") as LoginScreen
    }

    @Test
    fun firstRunShowsOnboarding() {
        assertEquals(LoginScreen.BACKUPS_LIST, onboardingFrom(start().getTopFragment()))
    }

    @Test
    fun reopenAfterOnboardingShowsBackups() {
        val first = start()
        first.getTopFragment()!!.requireView().findViewById<View>(R.id.bt_continue).performClick()
        waitFor("the onboarding to close") { first.getTopFragment() !is OnboardingFragment }
        first.close()

        assertEquals(BackupsRootFragment::class.java, start().getTopFragment()?.javaClass)
    }

    @Test
    fun startAfterTheNotificationPermissionWasDeniedShowsTheRationale() {
        // The user denied it before: the platform now asks the app for a rationale.
        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        val activity = start()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
        assertEquals(activity.getString(R.string.permission_notification_rationale_title), title)
    }

    @Test
    fun legacySettingsDatabaseShowsMigrationOnboarding() {
        File(context.filesDir, "Settings.sqlite").writeBytes(ByteArray(0))
        assertEquals(LoginScreen.MIGRATION, onboardingFrom(start().getTopFragment()))
    }

    /**
     * What a returning user's earlier runs leave behind, in place before the app starts and first loads its
     * destinations: onboarding finished, and a cloud destination as the app stores one (a UUID for its id, its archive,
     * the Backups row of its first backup).
     */
    class ReturningUser : StandInApp() {
        override fun onCreate() {
            getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("showOnboarding", false).commit()
            openDatabase(this).apply { addDestination(ID).also { taskDao.saveJob(BackupEntity(it.id).apply { name = it.archiveId; size = 1 }) } }.close()
            super.onCreate()
        }

        companion object {
            val ID = UUID.randomUUID().toString()
        }
    }

    @Test
    @Config(application = ReturningUser::class)
    fun storedDestinationShowsBackupsAndTheBottomBarSwitchesTabs() {
        val activity = start()
        assertEquals(BackupsRootFragment::class.java, activity.getTopFragment()?.javaClass)
        activity.waitOnScreen("the stored destination's card") { findShownText(activity.window.decorView, "archive-${ReturningUser.ID}") != null }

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
