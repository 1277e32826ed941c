/*
 * Finds a backup destination described by a scanned QR code and then logs into it. startDiscovery
 * parses the QR JSON kept in the arguments and runs discovery on an io thread with a 10000L limit.
 * A successful result goes to the destination interactor, the resolved Destination is injected
 * through a sub-component, and its password session is saved in the background.
 * LoginCompletionCallback completes the flow or, on failure, logs out and reports the error. An
 * atomic counter tracks discoveries in flight so cancelDiscover knows whether there was anything
 * to cancel.
 */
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
import app.auth.PasswordAuthSession
import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import com.ralrorel.mobile.domain.exception.CancelException
import com.ralrorel.mobile.ui2.backups.login.cloud.LoginType
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject

class DiscoverPresenter : DestinationLoginPresenter<DiscoverView, BackupFlowPresenter>() {
    /**
     * Parsed from the arguments on first use; the non-null assertion requires the fragment to be
     * built through newInstance, which stores the string under QR_CODE_KEY.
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
            // LocalLoginGuideFragment reads back the same literal key.
            args.putSerializable("login_type", loginType)
            fragment.arguments = args

            return fragment
        }
    }

    init {
        screenName = "DiscoverPresenter"
        // Injection runs at construction, so discoveryService is set before any method can use it.
        App.appComponent().inject(this)
    }

    override fun authActionError(e: Throwable) {
        viewState.showError(e, QrCode.fromJson2(qrCode).destination)
    }

    /**
     * Incremented and decremented on an io thread but read on the main thread in cancelDiscover,
     * hence atomic.
     */
    private val activeDiscoveries = AtomicInteger()

    fun cancelDiscover() : Boolean {
        Logger2.info("cancelDiscover")
        // Sampled before clearTag, so the return value reflects whether a discovery was running
        // when cancel was requested.
        val hasActive = activeDiscoveries.get() > 0
        clearTag(TAG)
        if (hasActive) {
            viewState.showCancelableError(CancelException(), QrCode.fromJson2(qrCode).destination)
        }

        return  hasActive
    }

    fun cancelLogin() : Boolean {
        Logger2.info("cancelLogin: " + hasActive())
        if (hasActive()) {
            clearAll()
            viewState.showError(CancelException(), QrCode.fromJson2(qrCode).destination)
            // Returns true only when hasActive() reported something to cancel; otherwise nothing
            // is cleared or shown.
            return true
        }
        return false
    }

    fun showInstallationGuide(localErrorType: DiscoverStep, context: Context) {
        // Opens the PC installation guide URL through the flow scenario, whatever step is passed
        // in.
        elScenario.openUrl(context.getString(R.string.local_backup_installation_guide_pc_url))
    }

    fun onDiscoveryResult(tag: String?, qrCode: QrCode, result: DiscoveryResult) {
        addDefaultDisposable(newDestinationInteractor.discoverLocal(tag, qrCode, result)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    val appComponent = App.appComponent()
                    // Re-injects this presenter with a sub-component built around the discovered
                    // destination, before login starts.
                    appComponent.plus(DestinationItemHolder(it)).inject(this)

                    // The QR code's password string is converted to a char array for the password
                    // session.
                    loginInBackground(it, qrCode.username, qrCode.password.toCharArray())
                }, ::onDiscoveryCompleteError))
    }

    fun showDiscoverError(t: Throwable, qrCode: QrCode) {
        viewState.showCancelableError(t, qrCode.destination)
    }

    fun startDiscovery(context: Context, tag: String?) {
        startDiscover(context, tag, QrCode.fromJson2(qrCode))
    }

    private fun startDiscover(context: Context, tag: String?, qr: QrCode) {
        val discoveryConfig = DiscoveryConfigFactory.fromQrCode(qr)
        viewState.showProgress()
        val single = Single
                .fromCallable { discoverWithTimeout(context, discoveryConfig) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        val disposable = single.subscribe({
            onDiscoveryResult(tag, qr, it)
        }, {
            showDiscoverError(it, qr)
        })
        // Registered under TAG, the tag that cancelDiscover passes to clearTag.
        addDisposable(TAG, disposable)
    }

    private fun discoverWithTimeout(context: Context, discoveryConfig: DiscoveryConfig): DiscoveryResult {
        activeDiscoveries.incrementAndGet()
        try {
            // The finally block keeps the counter balanced even when discover throws or runs past
            // its limit.
            return discoveryService.discover(context, discoveryConfig, 10000L)
        } finally {
            activeDiscoveries.decrementAndGet()
        }
    }

    /**
     * Observer for the login Completable; it holds the destination so a failed login can sign it
     * out.
     */
    private inner class LoginCompletionCallback(val destinationItem: Destination) : CompletableObserver {
        // login succeeded
        override fun onComplete() {
            clearAll()
            afterSuccessLogin(destinationItem, getLoginType())
        }

        // login failed: sign out in the background, then report the error
        override fun onError(e: Throwable) {
            clearAll()
            // Logout runs on an io thread and its failure is only logged, so the login error is
            // reported right away regardless of the logout outcome.
            Completable.fromCallable(::logoutIfNeeded)
                    .subscribeOn(Schedulers.io())
                    .subscribe({}, {
                        Logger2.warn("Ignorable exception on logout: {$destinationItem} $it")
                    })
            authActionError(e)
        }

        private fun logoutIfNeeded() {
            // Only an enabled destination is logged out.
            if (destinationItem.isEnabled) {
                destinationItem.credentials.logout()
            }
        }

        // subscribed
        override fun onSubscribe(d: Disposable) {
            addDefaultDisposable(d)
            // The progress shown in startDiscover is hidden once the login subscription starts,
            // not when it finishes.
            viewState.hideProgress()
        }
    }

    private fun loginInBackground(destinationItem: Destination, login: String, password: CharArray) {
        Completable.fromCallable { performLogin(destinationItem, login, password) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(LoginCompletionCallback(destinationItem))
    }

    private fun performLogin(destinationItem: Destination, login: String, password: CharArray) {
        (destinationItem.credentials as PasswordAuthSession).savePassword(login, password)
    }

    private fun onDiscoveryCompleteError(t : Throwable) {
        viewState.showErrorMessage(t)
    }


    /**
     * Step values accepted by showInstallationGuide.
     */
    enum class DiscoverStep {
        ON_DISCOVER,
        ON_LOGIN
    }
}
