package app.backups.flow

import app.backup.model2.Maybe
import app.di.Destination
import app.archive2.DestinationDiscovery
import app.login.LoginScreen

class StartupNavigator(navigation: Navigation) : LoginAwareScenario(navigation) {
    /**
     * A null wrapper or null value clears the stack and shows the Backups tab. A value opens mandatory
     * cloud login for that destination.
     */
    fun onLoginStateChanged(p: Maybe<Pair<DestinationDiscovery.DiscoveryStatus, Destination>>?) {
        val value = p?.value
        if (value == null) {
            fragmentNavigation.clearStack()
            fragmentNavigation.setProgressVisible(true)
        } else {
            openCloudLogin(LoginScreen.MANDATORY_LOGIN, value.first, value.second)
        }
    }
}
