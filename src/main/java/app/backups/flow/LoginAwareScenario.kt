/*
 * Base for scenarios that react to login success and archive deletion; both hooks do nothing
 * unless a subclass overrides them.
 */
package app.backups.flow

import app.views.ReturnTarget

abstract class LoginAwareScenario(navigation: Navigation) : BaseNavigator(navigation) {

    open fun onLoginSuccess(
        compositeInfo: DestinationInfo,
        loginType: ReturnTarget,
        stepByStep: Boolean = false,
        withoutAnimation: Boolean = false
    ) {
    }

    open fun onDeleteArchive2(
        destinationItemId: String,
        type: ReturnTarget
    ) {
    }
}
