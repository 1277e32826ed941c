package app.qrscanner

import app.backups.flow.BackupFlowPresenter
import app.restore.TaggedBaseView
import com.ralrorel.mobile.ui2.backups.login.cloud.LoginType

class LocalLoginGuidePresenter : TaggedBaseView<Any, BackupFlowPresenter>() {
    companion object {
        private const val TAG = "LocalLoginGuidePresenter"
    }

    init {
        name = TAG
    }

    /**
     * Opens the QR scanner with the login type this guide was created for.
     */
    fun onLoginTypeSelected(loginType: LoginType) {
        backupFlowPresenter.openQrScanScreen(loginType)
    }
}
