/*
 * Handles the cloud account registration screen: it checks input, registers in the background and
 * sends the result or error to the view. onRegisterClick starts the request only when no
 * registration, login or logout is running, and it tracks the request under a tag. register
 * resolves the selected destination, rejects a duplicate login for the same origin and saves the
 * credentials with a locale and a country. Any failure first logs the session out, and then
 * dispatchError maps the exception to a view call. The sign-in methods open the cloud login screen
 * and can carry the typed credentials over.
 */
package com.ralrorel.mobile.ui2.backups.login.cloud

import android.os.Bundle
import android.text.TextUtils
import app.auth.AuthSession
import app.auth.PasswordAuthSession
import app.backups.flow.BackupFlowPresenter
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.NetworkException
import com.ralrorel.mobile.exception.AccountAlreadyExistsException
import com.ralrorel.mobile.exception.AccountCompositeException
import com.ralrorel.mobile.exception.InvalidEmailException
import com.ralrorel.mobile.exception.TooShortPasswordException
import app.backup.model2.AppConfig
import app.backup.model2.LocaleManager
import app.di.Destination
import app.archive2.DestinationDiscovery
import app.glide.DestinationItemHolder
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import logging.Logger
import app.destination.login.DestinationLoginPresenter
import app.views.BackupListView
import app.views.ReturnTarget
import java.util.Locale

class CloudRegisterPresenter : DestinationLoginPresenter<BackupListView, BackupFlowPresenter>() {

    init {
        screenName = "CloudRegisterPresenter"
    }

    /**
     * Read in register and onLogoutError, so it must be set before either runs, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var authorization: AuthSession

    /**
     * Runs after the logout that follows a failed registration, so the view is reset before the
     * error is shown.
     */
    override fun authActionError(e: Throwable) {
        viewState.showEmptyState()
        dispatchError(this, e)
    }

    fun onRegisterClick(login: String, password: String) {
        App.analytics.logEvent("create_account_create")

        // Only the trimmed login is saved and shown. The trimmed login also goes to register for
        // the duplicate check.
        val trimmedLogin = login.trim()

        // Reject an empty password.
        val trimmedPassword = password.trim().toCharArray()
        if (trimmedPassword.isEmpty()) {
            viewState.showMinimumSize(null)
            return
        }

        viewState.showNoBackups()

        // Only one registration or logout runs at a time; a tap during either one, or during a
        // login, is only logged.
        if (!hasTag("REGISTRATION_TAG") && !isLoginInProgress() && !hasTag("LOGOUT_TAG")) {
            val requester = register(trimmedLogin, trimmedPassword, trimmedLogin)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // Clearing the tag when the request ends, either way, lets the next tap start
                    // a new registration.
                    clearTag("REGISTRATION_TAG")
                }
                .subscribe({
                    // The success value is the origin destination, but only the trimmed login is
                    // passed to the view.
                    viewState.showMessage2(trimmedLogin)
                }) { onLogoutError(it) }

            addDisposable("REGISTRATION_TAG", requester)
            return
        }

        Logger.i("Ignore 'onRegisterClick' because has active one.")
    }

    /**
     * The same trimmed string arrives as both trimmedLogin and login, so the duplicate check and
     * the saved credentials use the same value.
     */
    private fun register(trimmedLogin: String, password: CharArray, login: String): Single<Destination> = Single.fromCallable {
        val destinations = destinationManager.destinations
        // first throws NoSuchElementException when no destination has the current id, and that
        // error reaches onLogoutError like any other failure.
        destinations.first { it.id == getDiId() }.let { origin ->

            // Inject dependencies bound to the selected destination.
            App.appComponent.plus(DestinationItemHolder(origin)).inject(this)

            // Another destination with the same origin and the same trimmed login makes
            // registration fail with IllegalStateException before any credentials are saved.
            val duplicateDestinations = destinations.filter {
                val newLogin = it.taskScheduler.getFrom()
                val currentOrigin = it.getOrigin()
                // The destination being registered is excluded by id, so only other destinations
                // can count as duplicates.
                it.id != origin.id && newLogin == login && currentOrigin == origin.getOrigin()
            }

            if (duplicateDestinations.isNotEmpty()){
                throw IllegalStateException("Creating many instances of DI with the same login is not allowed")
            }

            val locale = Locale.getDefault()
            val accountLocale = getLoginLanguage(
                    locale
            )

            val country: String? =
                    LocaleManager.detectCountryCode(
                            App.appComponent.context()
                    )

            val accountCountry: String = country
                    // Fall back when no country was detected.
                    ?: LocaleManager.getConfiguredCountry(
                            App.appComponent.context()
                    )

            (authorization as PasswordAuthSession).saveFullCredentials(trimmedLogin, password, accountLocale, accountCountry)
            // The session cast throws ClassCastException if authorization is not a
            // PasswordAuthSession, and that error also ends up in onLogoutError.
            origin
        }
    }

    /**
     * For example, a French locale with country FR gives "fr", and Chinese with country TW gives
     * "zh-hans".
     */
    private fun getLoginLanguage(locale: Locale): String {
        return if (Locale.CHINA.language == locale.language) {
            // Chinese without a country maps to Traditional, otherwise to Simplified.
            if (TextUtils.isEmpty(locale.country))
                "zh-hant"
            else
                "zh-hans"
        } else locale.language
    }

    /**
     * Both outcomes of the logout pass the original registration error to authActionError, so a
     * failed logout does not hide why registration failed.
     */
    private fun onLogoutError(error: Throwable) {
        viewState.showNoBackups()

        val session = authorization
        val requester = Completable.fromCallable { session.logout() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // Clearing the tag lets onRegisterClick start again once the logout finishes.
                    clearTag("LOGOUT_TAG")
                    viewState.showEmptyState()
                }
                .subscribe({ authActionError(error) }) { authActionError(error) }

        addDisposable("LOGOUT_TAG", requester)
    }

    private fun cancelPendingRequests() {
        if (isLoginInProgress()) {
            viewState.showNoBackups()
        }

        if (hasTag("REGISTRATION_TAG")) {
            viewState.showNoBackups()
        }

        hasTag("LOGOUT_TAG")
    }

    /**
     * Tags are cleared only when the presenter is not retained; a retained presenter keeps its
     * requests running across the view change.
     */
    override fun destroyView(retainInstance: Boolean) {
        if (!retainInstance) {
            clearTag("REGISTRATION_TAG")
            clearTag("LOGOUT_TAG")
        }

        super.destroyView(retainInstance)
    }

    /**
     * Passes true as the first argument, while onSignInClick passes false; credentials are carried
     * over only where AppConfig allows it.
     */
    fun signInWithExistingAccount(login: String, password: CharArray?) {
        App.analytics.logEvent("create_account_sign_in_account_exists")

        val formerLogin = if (AppConfig.isLoginTransferEnabled) login else null
        val formerPassword = if (AppConfig.isPasswordTransferEnabled) password else null
        elScenario.openCloudLoginScreen(true,
                getDiId(),
                getOrigin(),
                getLoginType(),
                getCreateType(),
                formerLogin,
                formerPassword)
    }


    fun onRestoreState(savedInstanceState: Bundle?) {
        cancelPendingRequests();
    }

    fun onSignInClick(login: String, password: CharArray?) {
        App.analytics.logEvent("create_account_sign_in")
        // Unlike signInWithExistingAccount, this method also drops the typed login and password in
        // debug mode.
        val formerLogin = if (AppConfig.isLoginTransferEnabled && !AppConfig.isDebugMode) login else null
        val formerPassword = if (AppConfig.isPasswordTransferEnabled && !AppConfig.isDebugMode) password else null
        elScenario.openCloudLoginScreen(false,
                getDiId(),
                getOrigin(),
                getLoginType(),
                getCreateType(),
                formerLogin,
                formerPassword)
    }

    companion object Factory {
        fun newInstance(id: String, origin: String, loginType: ReturnTarget, createType: DestinationDiscovery.DiscoveryStatus): CloudRegisterPresenter = CloudRegisterPresenter()
                .apply { setArguments(DestinationLoginPresenter.create(id, origin, loginType, createType)) }

        /**
         * A composite error can dispatch both its first login error and its first password error,
         * so the view may get two calls. Nested composites are handled by the recursion.
         */
        private fun dispatchError(presenter: CloudRegisterPresenter, exception: Throwable) {
            when (exception) {
                is InvalidEmailException -> {
                    presenter.viewState.close()
                }
                is AccountAlreadyExistsException -> {
                    presenter.viewState.hideProgress()
                }
                is TooShortPasswordException -> {
                    presenter.viewState.showMinimumSize(exception.minSize)
                }
                is NetworkException -> {
                    presenter.viewState.showNetworkError(exception)
                }
                is AccountCompositeException -> {
                    exception.loginExceptions?.firstOrNull()?.let {
                        dispatchError(presenter, it)
                    }

                    exception.passwordExceptions?.firstOrNull()?.let {
                        dispatchError(presenter, it)
                    }
                }
                else -> {
                    presenter.viewState.showError(exception)
                }
            }
        }
    }
}
