/*
 * Wraps a FragmentNavigation and a Context so that callers can push, replace and pop fragments,
 * open URLs and phone numbers in an external app, and reach the app settings screen through the
 * injected Navigation. The three lateinit properties must be assigned before any method that reads
 * them, or Kotlin throws UninitializedPropertyAccessException. The show, replace and root methods
 * target fragmentNavigationHolder, while clearStack, the cloud login push and the WebView fallback
 * go through calls that name no section. openUrlResource tries an external app first and, if none
 * resolves, shows the same localized URL in an in-app WebViewFragment.
 */
package app.backups.flow

import app.accountprovider.AccountProviderFragment
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.fragment.app.Fragment
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.FragmentNavigation
import com.ralrorel.mobile.ui2.backups.login.cloud.CloudLoginFragment
import common.withHttpScheme
import app.di.Destination
import app.archive2.DestinationDiscovery.DiscoveryStatus
import logging.Logger
import app.login.LoginScreen
import app.util.LocaleHelper
import app.views.ReturnTarget
import webview.WebViewFragment

open class BaseNavigator(val navigation: Navigation) {
    /**
     * The navigation, the section used as the default target and the context are set from outside
     * after construction, not by the constructor.
     */
    lateinit var fragmentNavigation: FragmentNavigation
    lateinit var fragmentNavigationHolder: FragmentNavigation.NavigationSection
    lateinit var context: Context

    /**
     * A null or empty number does nothing; otherwise a "tel:" URI goes through openUrl, whose
     * Boolean is ignored here, so nothing is shown if no app resolves it.
     */
    fun dialPhone(phone: String?) {
        if (phone.isNullOrEmpty()) return
        openUrl("tel:$phone")
    }

    fun clearStack(section: FragmentNavigation.NavigationSection? = null) {
        fragmentNavigation.clearStack(section)
    }

    /**
     * navigation.openAppSettings takes an Activity, so context must really be an Activity when
     * this runs, or the cast throws ClassCastException.
     */
    fun openApplicationSettings(requestCode: Int) {
        Logger.info("openApplicationSettings($requestCode)")
        //need to cast
        navigation.openAppSettings(context as Activity, requestCode)
    }

    fun onResumeHook() {

    }

    /**
     * Open cloud login for selected destination.
     *
     */
    fun openCloudLogin(fromWhere: LoginScreen, createType: DiscoveryStatus, destinationItem: Destination) {
        Logger.info("openCloudLogin: fromWhere=$fromWhere, destinationItem=$destinationItem")
        // Skips the push when a CloudLoginFragment is already on top, so repeated calls do not
        // stack duplicate login screens.
        if (fragmentNavigation.getTopFragment() is CloudLoginFragment) {
            Logger.info("Already opened CloudLoginFragment")
        } else {
            // For mandatory login the back stack is emptied first, so the login fragment is pushed
            // onto an empty stack.
            if (fromWhere == LoginScreen.MANDATORY_LOGIN) {
                clearStack()
            }
            // The return target is derived from fromWhere, and the destination's id and origin
            // identify what to log into.
            fragmentNavigation.pushFragment(CloudLoginFragment.newInstance(destinationItem.id, destinationItem.origin, ReturnTarget.fromScreen(fromWhere), createType))
        }
    }

    fun openUrlResource(titleResId: Int, urlResId: Int) {
        // Only the first localized string is used; an empty list throws IndexOutOfBoundsException,
        // and a non-String element makes the cast throw.
        val localizedUrls = LocaleHelper.getLocalizedStrings(context, urlResId)
        val url = localizedUrls[0] as String
        if (!openUrl(url)) {
            showErrorDialog(titleResId, urlResId)
        }
    }

    /**
     * Returns true only when an activity resolves the BROWSABLE intent and the chooser has been
     * started; Intent.parseUri throws URISyntaxException for a malformed address.
     */
    fun openUrl(url: String): Boolean {
        var shown = false
        val httpWebAddress = withHttpScheme(url)
        val intent = Intent.parseUri(httpWebAddress, 0)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        if (context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.web_browser_chooser_open_with_title)))
            shown = true
        }
        return shown
    }

    /**
     * Pushes a WebViewFragment titled from titleResId that loads the first localized URL, and is
     * the fallback used by openUrlResource.
     */
    fun showErrorDialog(titleResId: Int, urlResId: Int) {
        val title = context.getString(titleResId)
        val localizedUrls = LocaleHelper.getLocalizedStrings(context, urlResId)
        val url = localizedUrls[0] as String
        fragmentNavigation.pushFragment(WebViewFragment.create(title, url))
    }

    /**
     * Pops within fragmentNavigationHolder rather than the whole navigation.
     */
    fun showRootScreen() {
        fragmentNavigation.popFragment(fragmentNavigationHolder)
    }

    fun showFragment(fragment: Fragment) {
        fragmentNavigation.pushFragment(fragment, fragmentNavigationHolder)
    }

    fun showSharedFragment(fragment: Fragment, sharedView: View) {
        fragmentNavigation.showFragmentView(fragment, sharedView, fragmentNavigationHolder)
    }

    fun replaceFragment(fragment: Fragment) {
        fragmentNavigation.replaceFragment(fragment, fragmentNavigationHolder)
    }

    /**
     * A null or empty provider id is logged but opens nothing.
     */
    fun showContactProvider(providerId: String?) {
        Logger.info("showContactProviderScreen for id=$providerId")
        if (!providerId.isNullOrEmpty()) {
            showFragment(AccountProviderFragment.newInstance(providerId))
        }
    }

}
