/*
 * Forwards the guide screen's scan request to the backup-flow scenario, which opens the QR scanner
 * for the chosen login type.
 */
package app.qrscanner

import app.backups.flow.BackupFlowPresenter
import app.restore.TaggedBaseView
import com.ralrorel.mobile.ui.PresenterView
import com.ralrorel.mobile.ui2.backups.login.cloud.LoginType

class LocalLoginGuidePresenter : TaggedBaseView<PresenterView, BackupFlowPresenter>() {
    companion object {
        private const val TAG = "LocalLoginGuidePresenter"
    }

    init {
        screenName = TAG
    }

    fun onLoginTypeSelected(loginType: LoginType) {
        // elScenario must already be set, as LocalLoginGuideFragment does in initPresenter.
        elScenario.openQrScanScreen(loginType)
    }
}
