/*
 * Owns a single instance of each scenario and hands them out by class. Each lookup passes the
 * caller's context and fragment navigation into the shared instance. Also opens this app's system
 * settings page.
 */
package app.backups.flow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.ralrorel.mobile.ui.FragmentNavigation
import logging.Logger2

class Navigation {

    /**
     * Keeps insertion order, so getScenario checks entries in the order registered in init.
     */
    private val scenarios = LinkedHashSet<BaseNavigator>()

    init {
        Logger2.info("initScenarios:${this}")
        scenarios.add(MainNavigator(navigation = this))
        scenarios.add(StartupNavigator(navigation = this))
        scenarios.add(BackupFlowPresenter(navigation = this))
        scenarios.add(FilesScenario(navigation = this))
        scenarios.add(SettingsScenario(navigation = this))
    }

    /**
     * Returns the first registered scenario of the given class, updating its context and
     * fragment navigation when non-null values are passed.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : BaseNavigator> getScenario(
        clazz: Class<T>,
        context: Context?,
        fragmentNavigation: FragmentNavigation?
    ): T {
        // first throws NoSuchElementException when nothing matches. A null argument keeps the
        // value from an earlier call, so it carries over to later callers.
        return scenarios.first { clazz.isInstance(it) }.also {
            it.context = context ?: it.context
            it.fragmentNavigation = fragmentNavigation ?: it.fragmentNavigation
        } as T
    }

    fun openAppSettings(activity: Activity, requestCode: Int) {
        // The package: URI points to this app's own details page; the result comes back to the
        // activity with requestCode.
        val intent = Intent(
            /* action = */ Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            /* uri = */ Uri.parse("package:${activity.packageName}")
        )
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        activity.startActivityForResult(intent, requestCode)
    }

}
