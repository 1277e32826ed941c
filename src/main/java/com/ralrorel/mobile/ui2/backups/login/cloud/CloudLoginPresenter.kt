/*
 * Drives a cloud-backup login screen. It checks the typed e-mail, loads the destination on an io
 * thread and picks its auth session. It then either stores a password or runs an OAuth
 * authorization-code flow, and reports success or a mapped error to the view. Each piece of work
 * is kept under a disposable tag, so the two login-step tags and the unlink tag also act as
 * in-progress flags that block re-entry and let restoreProgressState show the spinners again.
 * Server URL and self-host settings live in the shared AppConfig and feed both the view and the
 * TLS setup of the OAuth calls.
 */
package com.ralrorel.mobile.ui2.backups.login.cloud

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.CancelException
import com.ralrorel.mobile.domain.exception.InvalidServerDataException
import com.ralrorel.mobile.domain.exception.NetworkException
import com.ralrorel.mobile.exception.AccountDisabledException
import com.ralrorel.mobile.exception.BackupPermissionException
import com.ralrorel.mobile.exception.InvalidCredentialsException
import com.ralrorel.mobile.ui.LoginEvents
import com.ralrorel.mobile.ui.MainActivityPresenter
import app.backup.model2.AppConfig
import app.backup.model2.Maybe
import app.backup.model2.toMaybe
import app.destination.login.DestinationLoginPresenter
import app.backups.flow.BackupFlowPresenter
import app.backups.flow.MainNavigator
import app.auth.AuthSession
import app.auth.OAuthSession
import app.auth.PasswordAuthSession
import app.zalvalix.ZalvaLixPresenter
import app.di.Destination
import app.di.DestinationType
import app.views.ReturnTarget
import app.views.MainView
import app.archive2.DestinationDiscovery
import logging.Logger2
import security.tls.FingerprintTrustManager
import security.tls.createSocketFactory
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenResponse
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.browser.BrowserAllowList
import net.openid.appauth.browser.VersionedBrowserMatcher
import net.openid.appauth.connectivity.DefaultConnectionBuilder
import java.net.HttpURLConnection
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

class CloudLoginPresenter : DestinationLoginPresenter<MainView, BackupFlowPresenter>() {

	/**
	 * Thrown when a password session is chosen but the password is empty; showError sends it to
	 * the summary and onboarding views instead of the error mapping.
	 */
	internal class NeedEnterPasswordException : Exception()

	/**
	 * Assigned on the io thread by findDestinationItemToUse; showError and isAuthorizationRequired
	 * check isInitialized because no login may have reached that point yet.
	 */
	private lateinit var authorization: AuthSession
	/**
	 * A SynchronousQueue holds nothing, so an intent from deliverIntent is handed over only if
	 * performOAuthRequest is already waiting in take().
	 */
	private val intentQueue = SynchronousQueue<Maybe<Intent>>()
	/**
	 * Counts taps for onSecretTapped; this class never resets it.
	 */
	private var loginAttempts = 0

	init {
		screenName = TAG
	}

	/**
	 * An invalid e-mail closes the view before the dialog is shown; otherwise step 1 starts unless
	 * a login or an unlink is already tracked.
	 */
	private fun doLogin(login: String, password: String, isLinked: Boolean, zalvaLixPresenter: ZalvaLixPresenter<MainNavigator>) {
		if (!isValidEmail(login.trim())) {
			viewState.close()
			return
		}

		viewState.showDialog()

		if (!isLoginInProgress() && !hasTag(unlinkTag)) {
			Logger2.debug("doLogin")

			val trimmedLogin = login.trim()
			// An empty result after trimming later makes findDestinationItemToUse throw
			// NeedEnterPasswordException for password sessions.
			val trimmedPassword = password.trim().toCharArray()

			fun cancelLoginStep1() {
				this.clearTag("LOGIN_STEP_1_TAG")
			}

			fun dispatchItem(currentLoginItem: Destination) {
				currentLoginItem.setOptions(zalvaLixPresenter)
				performLogin(currentLoginItem, trimmedLogin, trimmedPassword, isLinked)
			}

			fun dispatchLoginError(throwable: Throwable) {
				onLoginError(throwable)
			}

			// Step 1 loads the destination by id off the main thread; doFinally clears the step-1
			// tag on success, error or dispose, so a later doLogin is not ignored.
			val completable = Single.fromCallable { destinationManager.getDestinationById(getDiId()) }
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doFinally ({ cancelLoginStep1() })

			val disposable = completable.subscribe({ currentLoginItem: Destination -> dispatchItem(currentLoginItem) },
				{ throwable: Throwable -> dispatchLoginError(throwable) }
			)
			this.addDisposable("LOGIN_STEP_1_TAG", disposable)
		} else {
			Logger2.info("Ignore 'doLogin' process because has active one")
		}
	}

	/**
	 * Blocks in take() twice, first for the browser redirect and then for the token callback, so
	 * it has to run off the main thread. It returns the access token first and the refresh token
	 * second.
	 */
	private fun performOAuthRequest(
		login: String,
		authorizationUri: String,
		tokenUri: String,
		clientId: String,
		scopes: List<String>,
		redirectPath: String
	): Pair<String, String> {
		val serviceConfig = AuthorizationServiceConfiguration(Uri.parse(authorizationUri), Uri.parse(tokenUri))

		val redirectUri = Uri.Builder()
			.scheme("com.example.cloudbackup".removeSuffix(".debug"))
			.path(redirectPath)
			.build()
		// Requests an authorization code, forces the provider's login prompt and prefills it with
		// the typed e-mail.
		val request = AuthorizationRequest.Builder(serviceConfig, clientId, "code", redirectUri)
			.setScopes(scopes)
			.setPrompt("login")
			.setLoginHint(login)
			.setNonce(null)
			.build()

		val asBuilder = AppAuthConfiguration.Builder()
		// Only Chrome custom tabs are accepted as the browser for the authorization page.
		asBuilder.setBrowserMatcher(BrowserAllowList(VersionedBrowserMatcher.CHROME_CUSTOM_TAB))

		fun openConnection(socketFactory: SSLSocketFactory, uri: Uri): HttpURLConnection {
			val connection = DefaultConnectionBuilder.INSTANCE.openConnection(uri)

			if (connection is HttpsURLConnection) {
				connection.sslSocketFactory = socketFactory
			}

			return connection
		}

		// With the self-host flag off, every token connection gets the socket factory from
		// FingerprintTrustManager; openConnection returns non-HTTPS connections unchanged.
		if (!AppConfig.isEnabled) {
			val sslFactory = FingerprintTrustManager.create(null).createSocketFactory()
			asBuilder.setConnectionBuilder { uri ->
				openConnection(sslFactory, uri)
			}
		}

		val config = asBuilder.build()

		val authService = AuthorizationService(App.instance(), config)
		try {
			val intent = authService.getAuthorizationRequestIntent(request)

			viewState.openIntent(intent)

			// deliverIntent(null) arrives here as an empty Maybe and becomes CancelException; an
			// intent carrying an error becomes an AuthorizationException.
			val response = intentQueue.take().value ?: throw CancelException("OAuth request canceled")
			val responseException = AuthorizationException.fromIntent(response)
			if (responseException != null) {
				throw responseException
			}

			val authResponse = AuthorizationResponse.fromIntent(response)
				?: throw InvalidServerDataException("Authorization response is empty")

			// Unbounded queue that carries the result of the asynchronous token exchange back to
			// this blocked thread.
			val exchangeQueue = LinkedBlockingQueue<Result<TokenResponse>>()

			fun deliverAuthResult(
				tokenResponse: TokenResponse?,
				exception: AuthorizationException?
			) {
				val result: Result<TokenResponse> = if (tokenResponse != null) {
					Result.success(tokenResponse)
				} else if (exception != null) {
					Result.failure(exception)
				} else {
					throw AssertionError("Response and exception returned from the auth service are both null")
				}

				// Stores the result for the take() below without blocking the service callback.
				exchangeQueue.put(result)
			}

			authService.performTokenRequest(authResponse.createTokenExchangeRequest()) { tokenResponse: TokenResponse?, authException: AuthorizationException? ->
				deliverAuthResult(tokenResponse, authException)
			}

			// getOrThrow rethrows the AuthorizationException the callback stored as a failure.
			val tokensResponse = exchangeQueue.take().getOrThrow()
			val accessToken: String? = tokensResponse.accessToken
			val refreshToken: String? = tokensResponse.refreshToken
			if (accessToken == null || refreshToken == null) {
				throw InvalidServerDataException("Access and refresh tokens were absent")
			}

			return Pair(accessToken, refreshToken)
		} finally {
			authService.dispose()
		}
	}

	private fun applyServerSettings() {
		// Any base URL other than the built-in default counts as custom; the third argument is the
		// inverted self-host flag.
		val isCustomServer = AppConfig.baseUrl != "https://cloud.example"
		viewState.navigate(AppConfig.baseUrl,  isCustomServer, !AppConfig.isEnabled)
	}

	/**
	 * Shows progress UI again from the tags the presenter still holds, for example when
	 * onViewReady runs again.
	 */
	private fun restoreProgressState() {
		if (isLoginInProgress()) {
			viewState.showDialog()
		}
		if (hasTag(unlinkTag)) {
			viewState.showLoading()
		}
	}

	/**
	 * Ignored while step 2 is tracked; success goes to afterSuccessLogin, any error to showError.
	 */
	private fun performLogin(cloudItem: Destination, login: String, password: CharArray, isLinked: Boolean) {
		if (hasTag("LOGIN_STEP_2_TAG")) {
			return
		}

		fun cancelLoginStep2() {
			clearTag("LOGIN_STEP_2_TAG")
		}

		fun showError(throwable: Throwable) {
			if (throwable is NeedEnterPasswordException) {
				viewState.showSummary()
				viewState.showOnboarding()
			} else if (this::authorization.isInitialized) {
				val auth = authorization
				// Release the started authorization before reporting the original error
				val disposable = Completable.fromCallable { auth.logout() }
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
				disposable.subscribe({ authActionError(throwable) }, { authActionError(throwable) })
			} else {
				authActionError(throwable)
			}
		}

		val disposable =
			Completable.fromCallable { findDestinationItemToUse(cloudItem, login, password, isLinked) }
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doAfterTerminate ({ cancelLoginStep2() })

		disposable.subscribe(
			{ afterSuccessLogin(cloudItem, getLoginType()) },
			{ throwable: Throwable -> showError(throwable) }
		)
			.also { addDisposable("LOGIN_STEP_2_TAG", it) }
	}

	private fun findDestinationItemToUse(
		cloudItem: Destination,
		login: String,
		password: CharArray,
		isLinked: Boolean
	) {
		// Any enabled cloud destination with the same login and origin blocks the login. The
		// session is chosen before that check, so an empty password together with a duplicate
		// still yields NeedEnterPasswordException.
		val sameDestinationList = destinationManager
			.getDestinationsByType(DestinationType.CLOUD)
			.filter { item: Destination -> item.taskScheduler.getFrom() == login && item.origin == cloudItem.origin && item.isEnabled }

		// Linked logins get the session from the backup plan's selectDestination, others use the
		// destination's own credentials.
		authorization = if (isLinked) cloudItem.backupPlan.selectDestination(cloudItem, login) else cloudItem.credentials

		if ((authorization is PasswordAuthSession) && password.isEmpty()) {
			throw NeedEnterPasswordException()
		}
		if (sameDestinationList.isNotEmpty()) {
			throw IllegalArgumentException("Creating many instances of DI with the same login is not allowed")
		}

		LoginEvents.onLoginStarted()

		// Session types other than these two fall through without doing anything.
		when (val authData = authorization) {
			is OAuthSession -> {
				authData.startOAuthLogin(login, ::performOAuthRequest)
			}

			is PasswordAuthSession -> {
				authData.saveSecret(login, password)
			}
		}
	}

	/**
	 * Loading is shown before the re-entry check, so a repeated call still shows it while being
	 * ignored.
	 */
	private fun doUnlink(zalvaLixPresenter: ZalvaLixPresenter<MainNavigator>) {
		viewState.showLoading()

		if (hasTag(unlinkTag)) {
			Logger2.info("Ignore 'doUnlink' process because has active one")
			return
		}
		Logger2.debug("doUnlink")

		fun cancelUnlink() {
			clearTag(unlinkTag)
			viewState.goBack()
		}

		fun handleError(throwable: Throwable) {
			viewState.showError(throwable)
		}

		fun unlinkAccount() {
			val backupFlow = elScenario
			backupFlow.openZalvaLixDialog(getLoginType(), zalvaLixPresenter)
		}

		// When sign-out ends, either way, the tag is cleared and the view goes back; only success
		// also opens the dialog.
		val oldItem = getSignOutCompletable(getDiId()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
			.doAfterTerminate {
				cancelUnlink()
			}
		oldItem.subscribe({ unlinkAccount() },
			{ throwable ->
				handleError(throwable)
			}
		)
			.also { addDisposable(unlinkTag, it) }
	}

	private fun isValidEmail(target: String): Boolean {
		return target.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(target).matches()
	}

	private fun onLoginError(throwable: Throwable) {
		viewState.showSummary()
		viewState.showError(throwable)
	}

	fun openLoginForm() {
		elScenario.onRegisterClick(getDiId(), getOrigin(), getLoginType(), getCreateType())
	}

	fun submitLogin(login: String, password: String, isLinked: Boolean,
		zalvaLixPresenter: ZalvaLixPresenter<MainNavigator>
	) {
		doLogin(login, password, isLinked, zalvaLixPresenter)
	}

	fun onCancelClicked() {
		elScenario.onCancelClick()
	}

	fun onRetryClicked() {
		elScenario.onDismissClick()
	}

	fun unlink(zalvaLixPresenter: ZalvaLixPresenter<MainNavigator>) {
		doUnlink(zalvaLixPresenter)
	}

	fun onViewReady(viewState: Bundle?) {
		if (getCreateType() == DestinationDiscovery.DiscoveryStatus.EXISTS && getLoginType() != ReturnTarget.FOR_RELOGIN) {
			this.viewState.refresh()
		}
		restoreProgressState()
		applyServerSettings()
	}

	fun onLoginEntered(login: String) {
		checkLoginAvailability(login)
	}

	/**
	 * Unwraps one level of RuntimeException and falls back to the original when it has no cause.
	 * For example, a RuntimeException wrapping InvalidCredentialsException leads to showTerms.
	 */
	override fun authActionError(throwable: Throwable) {
		viewState.showSummary()
		var currentThrowable = if (throwable is RuntimeException) throwable.cause else throwable

		when (currentThrowable) {
			is InvalidCredentialsException -> viewState.showTerms()
			is AccountDisabledException -> viewState.showAccountDisabledDialog()
			is BackupPermissionException -> viewState.showSplash()
			is NetworkException -> viewState.showNetworkError(currentThrowable)
			else -> viewState.showError(currentThrowable ?: throwable)
		}
	}

	fun onDialogClosed() {
	}

	/**
	 * Merges the new arguments into the existing bundle, then navigates back.
	 */
	fun updateArguments(id: String, origin: String, loginType: ReturnTarget, createType: DestinationDiscovery.DiscoveryStatus) {
		requireArguments().putAll(DestinationLoginPresenter.create(id, origin, loginType, createType))
		viewState.goBack()
	}

	/**
	 * A blank URL clears the override. Watching restarts only if the URL or the self-host flag
	 * really changed and mainView is present; for example, the same URL with the flag flipped
	 * still restarts it.
	 */
	fun applyServerUrl(url: String, isSelfHost: Boolean, context: Context, mainView: MainActivityPresenter?) {
		val formattedUrl = if (url.isBlank()) null else url
		val needChangeUrl = AppConfig.baseUrlOverride != formattedUrl
		AppConfig.baseUrlOverride = formattedUrl
		val needUpdateAuth = AppConfig.isEnabled != isSelfHost
		AppConfig.isEnabled = isSelfHost

		applyServerSettings()

		if ((needChangeUrl || needUpdateAuth) && mainView != null) {
			mainView.restartWatching(context)
		}
	}

	/**
	 * When not logging out, the unlink tag is dropped before the base class tears the view down.
	 */
	override fun destroyView(needLogout: Boolean) {
		if (!needLogout) {
			clearTag(unlinkTag)
		}
		super.destroyView(needLogout)
	}

	/**
	 * True whenever SSO is unavailable; otherwise true only once a password session has been
	 * chosen.
	 */
	val isAuthorizationRequired: Boolean
		get() = if (AppConfig.isSsoAvailable) {
			this::authorization.isInitialized && authorization is PasswordAuthSession
		} else {
			true
		}

	/**
	 * offer waits at most 100 ms for performOAuthRequest to be in take(); if nothing is waiting,
	 * the intent is dropped and the false result is ignored.
	 */
	fun deliverIntent(intent: Intent?) {
		intentQueue.offer(
			intent.toMaybe(),
			100L,
			TimeUnit.MILLISECONDS
		)
	}

	fun showServerSettings() {
		viewState.setFlag(AppConfig.baseUrl, AppConfig.isEnabled)
	}

	fun onReloadClicked() {
		elScenario.onCreateAccountClick(getDiId(), getOrigin(), getLoginType(), getCreateType())
	}

	fun onSecretTapped() {
		// The post-increment compares the old value: taps 1 to 7 see 0 to 6, the eighth tap sees 7
		// and enables the debug menu, and later taps no longer match.
		if (loginAttempts++ == 7) {
			AppConfig.isDebugMenuEnabled = true
			viewState.reset()
		}
	}

	fun checkLoginAvailability(login: String) {
		elScenario.onForgotClick(login, getDiId(), getOrigin(), getLoginType(), getCreateType())
	}

	companion object {
		val TAG: String = "CloudLoginPresenter"
		private val unlinkTag: String = "UNLINK_TAG"

		/**
		 * Builds a presenter whose arguments bundle comes from DestinationLoginPresenter.create,
		 * the same bundle updateArguments merges into later.
		 */
		fun create(id: String, origin: String, loginType: ReturnTarget, createType: DestinationDiscovery.DiscoveryStatus): CloudLoginPresenter {
			val loginPresenter = CloudLoginPresenter()
			loginPresenter.arguments = (DestinationLoginPresenter.create(id, origin, loginType, createType))
			return loginPresenter
		}
	}
}
