/*
 * Extends BaseNavigator with field injection and maps the start decision carried in a Triple onto
 * one navigation action. The StartType in the first slot picks the branch, and only CLOUD_LOGIN
 * reads the discovery status and destination in the other two slots. The switch methods each
 * forward a show flag to a different FragmentNavigation toggle.
 */
package app.backups.flow

import com.ralrorel.mobile.App
import app.di.Destination
import app.di.DestinationRepository
import app.archive2.DestinationDiscovery
import app.archive2.DestinationDiscovery.DiscoveryStatus
import javax.inject.Inject
import logging.Logger
import app.login.LoginScreen
import onboarding.OnboardingFragment

class MainNavigator(
    navigation: Navigation,
) : BaseNavigator(navigation) {

    @Inject
    lateinit var settings: DestinationRepository
    @Inject
    lateinit var destinationInteractor: DestinationDiscovery

    init {
        // Injection runs during construction, so the @Inject fields are assigned once the
        // constructor returns.
        App.component().inject(this)
    }

    fun cancelRestore() {
        Logger.info("onCancelRestoreClick")
        // Gets the FilesScenario for the current context from navigation and asks it to cancel the
        // restore.
        navigation.getScenario(FilesScenario::class.java, context, null).cancelRestore()
    }

    /**
     * For CLOUD_LOGIN, the !! on second and third throws NullPointerException if either is null.
     */
    fun onDestinationsChanged(triple: Triple<StartType, DiscoveryStatus?, Destination?>) {
        val firstStartType = triple.component1()
        Logger.info("onDestinationsChanged firstStartType: $firstStartType")
        when(firstStartType) {
            // switchToBackups(true) ends in setProgressVisible(true).
            StartType.BACKUPS -> switchToBackups(true)
            StartType.CLOUD_LOGIN -> {
                openCloudLogin(LoginScreen.MANDATORY_LOGIN, triple.second!!, triple.third!!)
            }
            // ONBOARDING and MIGRATION push the same fragment and differ only in the LoginScreen
            // passed to it.
            StartType.ONBOARDING -> fragmentNavigation.pushFragment(OnboardingFragment.newInstance(LoginScreen.BACKUPS_LIST))
            StartType.MIGRATION -> fragmentNavigation.pushFragment(OnboardingFragment.newInstance(LoginScreen.MIGRATION))
            // Leaves navigation untouched.
            StartType.NO_CHANGE -> {

            }
        }
    }

    fun switchToAccount(show: Boolean) {
        Logger.info("switchToAccount")
        fragmentNavigation.showSettings(show)
    }

    fun switchToBackups(show: Boolean) {
        Logger.info("switchToBackups")
        fragmentNavigation.setProgressVisible(show)
    }

    fun switchToFiles(show: Boolean) {
        Logger.info("switchToFiles")
        fragmentNavigation.setToolbarVisible(show)
    }

    enum class StartType {
        NO_CHANGE, BACKUPS, ONBOARDING, MIGRATION, CLOUD_LOGIN
    }
}
