/*
 * Handles navigation for the settings section: follow-us links, help and legal pages, destination
 * details, notification settings, feedback, about and cloud registration. Most methods push a
 * fragment through the inherited showFragment, or pass a title and URL string resource to
 * openUrlResource or showErrorDialog. The license page is the only one here that starts a view
 * intent directly. The section is set to SETTINGS at construction.
 */
package app.backups.flow

import android.content.Intent
import android.net.Uri
import app.archive2.DestinationDiscovery
import app.details.DetailsFragment
import app.di.Destination
import app.followus.FollowUsFragment
import app.login.LoginScreen
import app.views.ReturnTarget
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.FragmentNavigation.NavigationSection
import com.ralrorel.mobile.ui2.backups.login.cloud.CloudRegisterFragment
import feedback.FeedbackFragment
import zenvodor.LinkedDestinationsFragment
import about.AboutFragment
import notifications.NotificationsSettingsFragment
import logging.Logger2

class SettingsScenario(navigation: Navigation) : LoginAwareScenario(navigation) {

    init {
        // Marks this scenario's fragments as belonging to the SETTINGS section.
        fragmentNavigationHolder = NavigationSection.SETTINGS
    }

    fun openSettingsScreen() {
        showFragment(FollowUsFragment.create())
    }

    fun openFacebook() {
        // Each follow-us method pairs a title string resource with its URL resource for
        // openUrlResource.
        openUrlResource(R.string.follow_us_facebook_title, R.string.follow_facebook_url)
    }

    fun openInstagram() {
        openUrlResource(R.string.follow_us_instagram_title, R.string.follow_instagram_url)
    }

    fun openLinkedIn() {
        openUrlResource(R.string.follow_us_linkedin_title, R.string.follow_linkedin_url)
    }

    fun openTwitter() {
        openUrlResource(R.string.follow_us_twitter_title, R.string.follow_twitter_url)
    }

    fun openYouTube() {
        openUrlResource(R.string.follow_us_youtube_title, R.string.follow_youtube_url)
    }

    fun openHelp() {
        Logger2.debug("openHelp")
        // Help, legal information and other apps each pass a title and URL resource pair to
        // showErrorDialog.
        showErrorDialog(R.string.about_item_help, R.string.about_help_url)
    }

    fun openLegalInformation() {
        Logger2.debug("openLegalInformation")
        showErrorDialog(R.string.about_item_legal_information, R.string.about_legal_url)
    }

    fun openLicenseAgreement() {
        Logger2.debug("openLicenseAgreement")
        // Reads the URL from resources and starts an ACTION_VIEW intent through the current
        // context, with no fragment involved.
        val url = context.getString(R.string.about_license_url)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }

    fun openOtherApps() {
        Logger2.debug("openOtherApps")
        showErrorDialog(R.string.about_item_other_apps, R.string.about_other_apps_url)
    }

    fun showDestinationDetails2(
        id: String,
        name: String
    ) {
        Logger2.debug("showDestinationDetails($id)")
        showFragment(DetailsFragment.create(id, name))
    }

    fun showLinkedDestinations(omniItemId: String?, name: String) {
        Logger2.debug("showZenvoDor(${omniItemId})")
        // A null id shows the full linked-destinations list. Otherwise the details screen for that
        // id opens directly, under the given name.
        val firstDestination = omniItemId
        if (firstDestination == null) {
            showFragment(LinkedDestinationsFragment.create())
        } else {
            showDestinationDetails2(firstDestination, name)
        }
    }

    fun showNotificationsSettings() {
        Logger2.debug("showSendFeedback")
        showFragment(NotificationsSettingsFragment.newInstance())
    }

    fun showSettingsFeedback() {
        Logger2.debug("showSendFeedback")
        showFragment(FeedbackFragment.newInstance(FeedbackFragment.FeedbackType.SETTINGS_FEEDBACK))
    }

    fun onSuccessSentFeedback() {
        Logger2.debug("onSuccessSentFeedback")
        // After feedback is sent, the top fragment is popped, which should be the feedback screen
        // pushed by showSettingsFeedback.
        fragmentNavigation.popFragment()
    }

    fun onUnlinkDestinationFromDetails() {
        Logger2.debug("onUnlinkDestinationFromDetails")
        // After unlinking, the details screen no longer applies, so navigation returns to the root
        // screen.
        showRootScreen()
    }

    fun openAbout() {
        Logger2.debug("openAbout")
        showFragment(AboutFragment.newInstance())
    }

    fun openCloudRegistration(
        fromWhere: LoginScreen,
        destinationItem: Destination,
        createType: DestinationDiscovery.DiscoveryStatus
    ) {
        Logger2.debug("openCloudRegistration: fromWhere=$fromWhere, destinationItem=$destinationItem")
        // fromWhere only feeds ReturnTarget.fromScreen and the log; the destination supplies the
        // id and origin.
        showFragment(
            CloudRegisterFragment.newInstance(
                id = destinationItem.id,
                origin = destinationItem.origin,
                loginType = ReturnTarget.fromScreen(fromWhere),
                createType = createType
            )
        )
    }
}
