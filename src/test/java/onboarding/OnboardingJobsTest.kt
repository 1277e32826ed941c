package onboarding

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.view.View
import androidx.fragment.app.Fragment
import app.login.LoginScreen
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.service.MigrationService
import com.ralrorel.mobile.ui.TheMainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.StandInServers
import standin.visibleFragment
import standin.waitFor

/**
 * The first run's onboarding (T9) and the migration from the legacy app started from the onboarding
 * screen (T10), in the running app (TheMainActivity with the manifest's App).
 */
@RunWith(RobolectricTestRunner::class)
class OnboardingJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val servers = StandInServers.start()
    private lateinit var activity: TheMainActivity

    /** Starts the app past its first screen (no onboarding, this version already ran) and opens [onboarding]. */
    private fun openOnboarding(from: LoginScreen): OnboardingFragment {
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
            .putBoolean("showOnboarding", false).putInt("versionCode", 1643).commit()
        activity = Robolectric.buildActivity(TheMainActivity::class.java).setup().get()
        // As MainNavigator opens it for the start types ONBOARDING and MIGRATION.
        val onboarding = OnboardingFragment.newInstance(from)
        activity.pushFragment(onboarding, null)
        ShadowLooper.idleMainLooper()
        return onboarding
    }

    private inline fun <reified T : Fragment> shown(): T? = visibleFragment(activity.supportFragmentManager, T::class.java)

    /** T9: "continue" on the first run's onboarding (no destination yet) closes it and starts no migration. */
    @Test
    fun onboardingContinueClosesIt() {
        val continueButton = openOnboarding(LoginScreen.BACKUPS_LIST).requireView().findViewById<View>(R.id.bt_continue)

        continueButton.performClick()
        assertFalse(continueButton.isEnabled)
        waitFor("the onboarding to close") { shown<OnboardingFragment>() == null }

        assertNull(shadowOf(app).nextStartedService)
    }

    /**
     * T10: the migration onboarding starts MigrationService, which moves the legacy app's account (its
     * Settings.sqlite naming the cloud, the account's password) into a cloud destination signed in at the
     * cloud stand-in, with the legacy archive password.
     */
    @Test
    fun legacyDataIsMigratedFromTheOnboarding() {
        SQLiteDatabase.openOrCreateDatabase(File(app.filesDir, "Settings.sqlite"), null).use { sqlite ->
            sqlite.execSQL("CREATE TABLE Properties (Name TEXT, Value TEXT)")
            listOf(
                "Login" to """{"Type":"Password","Username":"${StandInServers.DEFAULT_LOGIN}"}""", "ArchiveRecordsKey" to "records",
                "CurrentEntryPoint" to """{"Address":"${servers.cloud.url}","Options":0,"DiscoveryConfig":null}""",
                "Settings" to """{"ContinuousBackup":"Disabled","Protection":5}"""
            ).forEach { sqlite.execSQL("INSERT INTO Properties VALUES (?, ?)", arrayOf(it.first, it.second)) }
        }
        SQLiteDatabase.openOrCreateDatabase(File(app.noBackupFilesDir, "State.sqlite"), null).use { sqlite ->
            sqlite.execSQL("CREATE TABLE Properties (Name TEXT, Value TEXT)")
        }
        val account = Account(StandInServers.DEFAULT_LOGIN, "com.ralrorel.cyberb2c")
        AccountManager.get(app).addAccountExplicitly(account, StandInServers.DEFAULT_PASSWORD, null)
        AccountManager.get(app).setUserData(account, "records", """{"archive-1":{"Password":"p1","Restrictions":0}}""")
        val onboarding = openOnboarding(LoginScreen.MIGRATION)

        val started = shadowOf(app).nextStartedService
        assertEquals(MigrationService::class.java.name, started.component?.className)
        Robolectric.buildService(MigrationService::class.java, started).create().startCommand(0, 1)
        val destinations = onboarding.presenter.destinationManager
        fun migrated() = java.util.concurrent.Executors.newSingleThreadExecutor().submit<List<String>> {
            destinations.destinations.filter { it.isEnabled }.map { "${it.type} ${it.taskScheduler.getFrom()} ${it.statistics.getZalvaLixSync("archive-1")}" }
        }.get()
        waitFor("the migrated destination") { migrated().isNotEmpty() }

        assertEquals(listOf("CLOUD ${StandInServers.DEFAULT_LOGIN} p1"), migrated())
    }
}
