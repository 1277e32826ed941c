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

/** Job S1: a first start routes to onboarding. */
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

    @Test
    fun firstRunShowsOnboarding() {
        assertEquals(LoginScreen.BACKUPS_LIST, onboardingFrom(start()))
    }
}
