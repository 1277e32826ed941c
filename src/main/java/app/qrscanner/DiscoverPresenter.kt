package app.qrscanner

import android.content.Context
import android.os.Bundle
import app.backups.flow.BackupFlowPresenter
import app.destination.login.DestinationLoginPresenter
import app.di.Destination
import app.di.DiscoveryConfig
import app.di.DiscoveryConfigFactory
import app.discovery.DiscoveryResult
import app.discovery.ServiceDiscovery
import app.glide.DestinationItemHolder
import logging.Logger2
import app.model.QrCode
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.authorization.PasswordAuthorization
import com.ralrorel.mobile.domain.exception.CancelException
import com.ralrorel.mobile.ui2.backups.login.cloud.LoginType
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject

class DiscoverPresenter : DestinationLoginPresenter<DiscoverView, BackupFlowPresenter>() {
    /**
     * Read once, on first access. A missing QR argument throws there.
     */
    private val qrCode : String by lazy { requireArguments().getString(QR_CODE_KEY)!! }

    @Inject
    lateinit var discoveryService: ServiceDiscovery

    companion object Factory {
        private const val QR_CODE_KEY = "qr"
        private const val TAG = "DISCOVER_SERVICES_TAG"
        fun newInstance(qrCode: String, loginType: LoginType): DiscoverPresenter {
            val fragment = DiscoverPresenter()
            val args = Bundle()
            args.putString(QR_CODE_KEY, qrCode)
            // Same key LocalLoginGuideFragment reads its login type from.
            args.putSerializable("login_type", loginType)
            fragment.arguments = args

            return fragment
        }
    }

    init {
        name = "DiscoverPresenter"
        // Injected during construction so discoveryService is set before any discovery starts.
        App.appComponent().inject(this)
    }

    override fun onAuthActionError(e: Throwable) {
        view.showError(e, QrCode.EMPTY.parse(qrCode).destination)
    }

    /**
     * The count of discoveries still running. It is changed on the worker thread and read by
     * cancelDiscover.
     */
    private val activeDiscoveries = AtomicInteger()

    fun cancelDiscover() : Boolean {
        Logger2.info("cancelDiscover")
        // Read before clearTag, so the cancel error is shown only if a discovery was actually in
        // flight.
        val hasActive = activeDiscoveries.get() > 0
        clearTag(TAG)
        if (hasActive) {
            view.showCancelableError(CancelException(), QrCode.EMPTY.parse(qrCode).destination)
        }

        return  hasActive
    }

    fun cancelLogin() : Boolean {
        Logger2.info("cancelLogin: " + hasActive())
        // Clears and reports only when something is active, so a cancel with nothing running shows
        // no error.
        if (hasActive()) {
            clearAll()
            view.showError(CancelException(), QrCode.EMPTY.parse(qrCode).destination)
            return true
        }
        return false
    }

    fun showInstallationGuide(localErrorType: DiscoverStep, context: Context) {
        backupFlowPresenter.openUrl(context.getString(R.string.local_backup_installation_guide_pc_url))
    }

    fun onDiscoveryResult(tag: String?, qrCode: QrCode, result: DiscoveryResult) {
        getNewDestinationInteractor().createDestination(tag, qrCode, result)
                .t(se.a_2.c())
                .p(wd.a_2.a())
                .r({

                    val appComponent = App.appComponent()
                    // Re-injects this presenter with a component built for the created destination
                    // before login starts.
                    appComponent.plus(DestinationItemHolder(it)).inject(this)

                    loginInBackground(it, qrCode.username, qrCode.password.toCharArray())
                }, ::onDiscoveryCompleteError)
    }

    fun showDiscoverError(t: Throwable, qrCode: QrCode) {
        view.showCancelableError(t, qrCode.destination)
    }

    fun startDiscovery(context: Context, tag: String?) {
        startDiscover(context, tag, QrCode.EMPTY.parse(qrCode))
    }

    private fun startDiscover(context: Context, tag: String?, qr: QrCode) {
        val discoveryConfig = DiscoveryConfigFactory.fromQrCode(qr)
        view.showProgress()
        val single = ud.t_2
                .l { discoverWithTimeout(context, discoveryConfig) }
                .t(se.a_2.c())
                .p(wd.a_2.a())

        val disposable = single.r({
            onDiscoveryResult(tag, qr, it)
        }, {
            showDiscoverError(it, qr)
        })
        // Registered under TAG so cancelDiscover's clearTag(TAG) disposes exactly this discovery.
        addDisposable(TAG, disposable)
    }

    private fun discoverWithTimeout(context: Context, discoveryConfig: DiscoveryConfig): DiscoveryResult {
        // The decrement sits in finally, so the count drops even when discovery throws or times
        // out.
        activeDiscoveries.incrementAndGet()
        try {
            return discoveryService.discover(context, discoveryConfig, 10000L)
        } finally {
            activeDiscoveries.decrementAndGet()
        }
    }

    private inner class LoginCompletionCallback(val destinationItem: Destination) : ud.d_2 {
        // login succeeded
        override fun a() {
            clearAll()
            afterSuccessLogin2(destinationItem, getLoginType())
        }

        // login failed: sign out in the background, then report the error
        override fun b(e: Throwable) {
            // Clears pending work first, so nothing else reports after the failure.
            clearAll()
            ud.b_2.q(::logoutIfNeeded)
                    .x(se.a_2.c())
                    .v({}, {
                        // Logout failures are only logged. The login error below is still
                        // reported.
                        Logger2.warn("Ignorable exception on logout: {$destinationItem} $it")
                    })
            onAuthActionError(e)
        }

        private fun logoutIfNeeded() {
            if (destinationItem.isEnabled) {
                destinationItem.credentials.logout()
            }
        }

        // subscribed
        override fun c(d: xd.c_2) {
            // Tracked so clearAll can dispose the login. Progress is hidden once login has been
            // subscribed.
            addDefaultDisposable(d)
            view.hideProgress()
        }
    }

    private fun loginInBackground(destinationItem: Destination, login: String, password: CharArray) {
        ud.b_2.q { performLogin(destinationItem, login, password) }
                .x(se.a_2.c())
                .t(wd.a_2.a())
                .a(LoginCompletionCallback(destinationItem))
    }

    private fun performLogin(destinationItem: Destination, login: String, password: CharArray) {
        (destinationItem.credentials as PasswordAuthorization).savePassword(login, password)
    }

    private fun onDiscoveryCompleteError(t : Throwable) {
        view.showErrorMessage(t)
    }


    enum class DiscoverStep {
        ON_DISCOVER,
        ON_LOGIN
    }
}
