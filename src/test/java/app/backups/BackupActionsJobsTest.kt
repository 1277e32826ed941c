package app.backups

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.backup.model2.PermissionHelper
import app.model.ResourceKind
import com.ralrorel.mobile.ui.TheMainActivity
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CloudStandIn
import standin.PhoneContent
import standin.logInToCloud
import standin.offMain
import standin.startMainActivity

/**
 * Jobs of the Backups tab's card (U6 back up now, U7 an existing backup found, U8 a backup's details) run as a user
 * runs them in the running app, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class BackupActionsJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cloud = CloudStandIn().apply { start(); addAccount(CloudStandIn.Account("ann@example.org", "secret")) }
    private val started = mutableListOf<TheMainActivity>()

    @After
    fun tearDown() {
        started.forEach { it.finish() }
        shadowOf(Looper.getMainLooper()).idle()
        cloud.stop()
    }

    private fun texts(view: View): List<String> = when {
        view is TextView && view.isShown -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun tap(view: View) {
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun explore() {
        logging.Logger2.plant(object : logging.Logger2.Tree() { override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { println("LOG $message ${t?.let { it.toString() + it.stackTrace.take(8).joinToString() } ?: ""}".take(1500)) } })
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("showOnboarding", false).commit()
        val phone = PhoneContent(context)
        phone.contact("Ann")
        shadowOf(context as android.app.Application).grantPermissions(*ResourceKind.values().flatMap { PermissionHelper.getRequiredPermissions(it) }.toTypedArray())
        val destination = logInToCloud(cloud, "ann@example.org", "secret")
        val cm = context.getSystemService(android.net.ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also { c ->
            shadowOf(c).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
            listOf(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET, android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED, android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).forEach { shadowOf(c).addCapability(it) }
        })
        val comp = com.ralrorel.mobile.App.getInfrastructureComponent()
        val db = (comp.javaClass.getDeclaredField("storageProvider").apply { isAccessible = true }.get(comp) as javax.inject.Provider<*>).get() as com.ralrorel.mobile.domain.storage.Database
        db.taskDao.getAllJobs()!!.subscribe({ println("JOBS ${it?.size}") }, { println("JOBSERR $it") })
        println("NET ${cm.activeNetwork} ${cm.activeNetworkInfo} ${cm.getNetworkCapabilities(cm.activeNetwork)}")
        val activity = startMainActivity().also { started += it }
        app.archive2.DestinationSettingsState(standin.proxy { _, _ -> null }, app.archive.AppSettings(context)).isWifiOnly = false
        for (i in 0 until 30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        println("TOP ${activity.getTopFragment()} TEXTS ${texts(activity.window.decorView)}")
        tap(find(activity.window.decorView, "Back up now")!!)
        for (j in 0 until 10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        tap(find(activity.window.decorView, "ann@example.org")!!)
        standin.waitFor("the prompt") { standin.visibleFragment(activity.supportFragmentManager, app.zalvalix.MigrationEnterPasswordFragment::class.java) != null }
        val prompt = standin.visibleFragment(activity.supportFragmentManager, app.zalvalix.MigrationEnterPasswordFragment::class.java)!!
        prompt.requireView().findViewById<View>(com.ralrorel.cyberb2c.R.id.migration_negative_button).performClick()
        standin.waitFor("plan") { standin.visibleFragment(activity.supportFragmentManager, app.backups.permissions.PermissionsFragment::class.java) != null }
        for (j in 0 until 10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        println("TOP ${activity.getTopFragment()} TEXTS ${texts(activity.window.decorView)}")
        for (j in 0 until 10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        println("TOP ${activity.getTopFragment()} TEXTS ${texts(activity.window.decorView)}")
        activity.findViewById<View>(com.ralrorel.cyberb2c.R.id.btn_allow).performClick()
        for (i in 0 until 20) {
            for (j in 0 until 10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
            println("TOP ${activity.getTopFragment()} TEXTS ${texts(activity.window.decorView)}")
        }
        println("RECEIVED " + cloud.received.map { it.method + " " + it.path })
    }
}
