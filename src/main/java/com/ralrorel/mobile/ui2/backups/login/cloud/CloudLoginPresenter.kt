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
import com.ralrorel.mobile.ui.ServerChangeListener
import app.backup.model2.AppConfig
import app.backup.model2.Maybe
import com.ralrorel.mobile.app.backup.model2.maybeOf
import app.destination.login.DestinationLoginPresenter
import app.backups.flow.BackupFlowPresenter
import com.ralrorel.mobile.app.backups.flow.BackupFlowView
import app.auth.AuthSession
import app.auth.OAuthSession
import app.auth.PasswordAuthSession
import app.zalvalix.ZalvaLixPresenter
import app.di.Destination
import app.di.DestinationType
import app.views.ReturnTarget
import app.views.MainView
import com.ralrorel.mobile.app.archive.ObjectId
import logging.Logger2
import security.tls.FingerprintTrustManager
import com.ralrorel.mobile.security.tls.createSslSocketFactory
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenResponse
import java.net.HttpURLConnection
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

class CloudLoginPresenter : DestinationLoginPresenter<MainView, BackupFlowPresenter>() {

	/**
	 * Signals that a password session was chosen but no password was entered.
	 */
	internal class NeedEnterPasswordException : Exception()

	private lateinit var authorization: AuthSession
	private val intentQueue = SynchronousQueue<Maybe<Intent>>()
	private var loginAttempts = 0

	init {
		addTag(TAG)
	}

	private fun doLogin(login: String, password: String, isLinked: Boolean, zalvaLixPresenter: ZalvaLixPresenter<BackupFlowView>) {
		// Validation runs before showProgress, so a bad address never leaves the progress
		// indicator on screen.
		if (!isValidEmail(login.trim())) {
			view.showInvalidEmail()
			return
		}

		view.showProgress()

		// Progress is shown even when this call is ignored, because a login or unlink is already
		// running.
		if (!this.isLoginInProgress && !hasTag(unlinkTag)) {
			Logger2.debug("doLogin")

			val trimmedLogin = login.trim()
			val trimmedPassword = password.trim().toCharArray()

			fun cancelLoginStep1() {
				this.clearTag("LOGIN_STEP_1_TAG")
			}

			fun dispatchItem(currentLoginItem: Destination) {
				currentLoginItem.setZalvaLixPresenter(zalvaLixPresenter)
				performLogin(currentLoginItem, trimmedLogin, trimmedPassword, isLinked)
			}

			fun dispatchLoginError(throwable: Throwable) {
				onLoginError(throwable)
			}

			val completable = ud.t_2.l { navigation.find(diId) }
				.t(se.a_2.c())
				.p(wd.a_2.a())
				.c ({ cancelLoginStep1() })

			val disposable = completable.r({ currentLoginItem: Destination -> dispatchItem(currentLoginItem) },
				{ throwable: Throwable -> dispatchLoginError(throwable) }
			)
			this.addDisposable("LOGIN_STEP_1_TAG", disposable)
		} else {
			Logger2.info("Ignore 'doLogin' process because has active one")
		}
	}

	/**
	 * Runs the browser authorization-code flow and then the token exchange, blocking at both
	 * steps. Returns the access token first and the refresh token second. Throws CancelException,
	 * AuthorizationException or InvalidServerDataException.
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
		val request = AuthorizationRequest.Builder(serviceConfig, clientId, "code", redirectUri)
			.j(scopes)
			.g("login")
			.e(login)
			.f(null)
			.build()

		val asBuilder = hi.a_2.b_2()
		asBuilder.b(ii.b_2(ii.l_2.h))

		fun openConnection(socketFactory: SSLSocketFactory, uri: Uri): HttpURLConnection {
			val connection = ji.b_2.a.a(uri)

			// Only HTTPS connections get the custom factory. Plain HTTP connections are returned
			// unchanged.
			if (connection is HttpsURLConnection) {
				connection.sslSocketFactory = socketFactory
			}

			return connection
		}

		// The fingerprint-checking socket factory applies only to hosted servers. Self-hosted
		// setups keep the default connection handling.
		if (!AppConfig.isSelfHost()) {
			val sslFactory = createSslSocketFactory(FingerprintTrustManager.create(null))
			asBuilder.c { uri ->
				openConnection(sslFactory, uri)
			}
		}

		val config = asBuilder.a()

		val authService = AuthorizationService(App.instance().context(), config)
		try {
			val intent = authService.getAuthorizationRequestIntent(request)

			view.startAuthIntent(intent)

			// Blocks until deliverIntent hands over the redirect result, so this must not run on
			// the thread that calls deliverIntent. A null intent means the user backed out and is
			// reported as CancelException.
			val response = intentQueue.take().value() ?: throw CancelException("OAuth request canceled")
			val responseException = AuthorizationException.fromIntent(response)
			if (responseException != null) {
				throw responseException
			}

			val authResponse = AuthorizationResponse.fromIntent(response)
				?: throw InvalidServerDataException("Authorization response is empty")

			val exchangeQueue = SynchronousQueue<Result<TokenResponse>>()

			fun deliverAuthResult(
				tokenResponse: TokenResponse?,
				exception: AuthorizationException?
			) {
				// The service is expected to supply exactly one of a token response or an
				// exception.
				val result: Result<TokenResponse> = if (tokenResponse != null) {
					Result.success(tokenResponse)
				} else if (exception != null) {
					Result.failure(exception)
				} else {
					throw AssertionError("Response and exception returned from the auth service are both null")
				}

				// Blocks the service callback until the take() below picks up the result.
				exchangeQueue.put(result)
			}

			authService.performTokenRequest(authResponse.createTokenExchangeRequest()) { tokenResponse: TokenResponse?, authException: AuthorizationException? ->
				deliverAuthResult(tokenResponse, authException)
			}

			val tokensResponse = exchangeQueue.take().getOrThrow()
			val accessToken: String? = tokensResponse.accessToken
			val refreshToken: String? = tokensResponse.refreshToken
			// Both tokens are required. A response that has only an access token is treated as
			// invalid.
			if (accessToken == null || refreshToken == null) {
				throw InvalidServerDataException("Access and refresh tokens were absent")
			}

			return Pair(accessToken, refreshToken)
		} finally {
			authService.dispose()
		}
	}

	private fun applyServerSettings() {
		val isCustomServer = AppConfig.serverUrl() != "https://cloud.example"
		view.showServer(AppConfig.serverUrl(),  isCustomServer, !AppConfig.isSelfHost())
	}

	private fun restoreProgressState() {
		if (this.isLoginInProgress) {
			view.showProgress()
		}
		if (hasTag(unlinkTag)) {
			view.showUnlinkProgress()
		}
	}

	private fun performLogin(cloudItem: Destination, login: String, password: CharArray, isLinked: Boolean) {
		// A second step-2 request while one is active is dropped silently, and the progress
		// indicator stays shown.
		if (hasTag("LOGIN_STEP_2_TAG")) {
			return
		}

		fun cancelLoginStep2() {
			clearTag("LOGIN_STEP_2_TAG")
		}

		fun showError(throwable: Throwable) {
			// A missing password is a prompt, not a failure, and the session is not cancelled.
			if (throwable is NeedEnterPasswordException) {
				view.hideProgress()
				view.showPasswordField()
			} else if (this::authorization.isInitialized) {
				val auth = authorization
				// Release the started authorization before reporting the original error
				val disposable = ud.b_2.q { auth.cancel() }
					.x(se.a_2.c())
					.t(wd.a_2.a())
				// The original error is reported whether or not the cancel succeeds.
				disposable.v({ handleError(throwable) }, { handleError(throwable) })
			} else {
				handleError(throwable)
			}
		}

		val disposable =
			ud.b_2.q { findDestinationItemToUse(cloudItem, login, password, isLinked) }
				.x(se.a_2.c())
				.t(wd.a_2.a())
				.i ({ cancelLoginStep2() })

		disposable.v(
			{ openDestinationItem(cloudItem, loginType) },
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
		val sameDestinationList = navigation
			.findByType(DestinationType.CLOUD)
			.filter { item: Destination -> item.credentials().login() == login && item.origin == cloudItem.origin && item.isConfigured() }

		// The session is assigned before the checks below, so showError can cancel it even when a
		// check throws.
		authorization = if (isLinked) cloudItem.authFactory().create(cloudItem, login) else cloudItem.defaultAuthorization()

		// The password check comes before the duplicate check, so the password field is requested
		// first. The password was trimmed, so whitespace alone counts as empty.
		if ((authorization is PasswordAuthSession) && password.isEmpty()) {
			throw NeedEnterPasswordException()
		}
		if (sameDestinationList.isNotEmpty()) {
			throw IllegalArgumentException("Creating many instances of DI with the same login is not allowed")
		}

		LoginEvents.onLoginStarted()

		when (val authData = authorization) {
			is OAuthSession -> {
				authData.login(login, ::performOAuthRequest)
			}

			is PasswordAuthSession -> {
				authData.login(login, password)
			}
		}
	}

	private fun doUnlink(zalvaLixPresenter: ZalvaLixPresenter<BackupFlowView>) {
		view.showUnlinkProgress()

		// Unlink progress is shown before this check so it stays visible for the unlink already
		// running.
		if (hasTag(unlinkTag)) {
			Logger2.info("Ignore 'doUnlink' process because has active one")
			return
		}
		Logger2.debug("doUnlink")

		fun cancelUnlink() {
			clearTag(unlinkTag)
			view.updateState()
		}

		fun handleError(throwable: Throwable) {
			view.showError(throwable)
		}

		fun unlinkAccount() {
			val backupFlow = flow
			backupFlow.onUnlinked(loginType, zalvaLixPresenter)
		}

		val oldItem = unlinkDestination(diId).x(se.a_2.c()).t(wd.a_2.a())
			.i {
				cancelUnlink()
			}
		oldItem.v({ unlinkAccount() },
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
		view.hideProgress()
		view.showError(throwable)
	}

	fun openLoginForm() {
		flow.openLoginForm(diId, origin, loginType, createType)
	}

	fun submitLogin(login: String, password: String, isLinked: Boolean,
		zalvaLixPresenter: ZalvaLixPresenter<BackupFlowView>
	) {
		doLogin(login, password, isLinked, zalvaLixPresenter)
	}

	fun onCancelClicked() {
		flow.cancel()
	}

	fun onRetryClicked() {
		flow.retry()
	}

	fun unlink(zalvaLixPresenter: ZalvaLixPresenter<BackupFlowView>) {
		doUnlink(zalvaLixPresenter)
	}

	fun onViewReady(viewState: Bundle?) {
		// Existing destinations keep their login fixed unless this is a relogin.
		if (createType == ObjectId.CreateType.EXISTS && loginType != ReturnTarget.FOR_RELOGIN) {
			view.disableLoginInput()
		}
		restoreProgressState()
		applyServerSettings()
	}

	fun onLoginEntered(login: String) {
		checkLoginAvailability(login)
	}

	override fun handleError(throwable: Throwable) {
		view.hideProgress()
		// Wrapped errors are matched by their cause. If the wrapper has no cause, the wrapper
		// itself is shown as an unknown error.
		var currentThrowable = if (throwable is RuntimeException) throwable.cause else throwable

		when (currentThrowable) {
			is InvalidCredentialsException -> view.showInvalidCredentials()
			is AccountDisabledException -> view.showAccountDisabled()
			is BackupPermissionException -> view.showBackupPermissionError()
			is NetworkException -> view.showNetworkError(currentThrowable)
			else -> view.showUnknownError(currentThrowable ?: throwable)
		}
	}

	fun onDetach() {
	}

	fun updateArguments(id: String, origin: String, loginType: ReturnTarget, createType: ObjectId.CreateType) {
		arguments.putAll(DestinationLoginPresenter.createArguments(id, origin, loginType, createType))
		view.updateState()
	}

	fun applyServerUrl(url: String, isSelfHost: Boolean, context: Context, mainView: ServerChangeListener?) {
		// A blank URL is stored as null.
		val formattedUrl = if (url.isBlank()) null else url
		// Both comparisons happen before the matching setter. After setting, they would always
		// report no change.
		val needChangeUrl = AppConfig.customServerUrl() != formattedUrl
		AppConfig.setCustomServerUrl(formattedUrl)
		val needUpdateAuth = AppConfig.isSelfHost() != isSelfHost
		AppConfig.setSelfHost(isSelfHost)

		applyServerSettings()

		// The listener is told only when the URL or the self-host flag actually changed.
		if ((needChangeUrl || needUpdateAuth) && mainView != null) {
			mainView.onServerChanged(context)
		}
	}

	override fun onViewDestroyed(needLogout: Boolean) {
		if (!needLogout) {
			clearTag(unlinkTag)
		}
		super.onViewDestroyed(needLogout)
	}

	val isAuthorizationRequired: Boolean
		get() = if (AppConfig.isSsoAvailable()) {
			// With SSO this is false until a session exists, and true only for password sessions.
			this::authorization.isInitialized && authorization is PasswordAuthSession
		} else {
			true
		}

	fun deliverIntent(intent: Intent?) {
		// The queue holds nothing, so the intent is passed on only if performOAuthRequest is
		// already waiting in take(). If nobody takes it within 100 ms, offer returns false and the
		// intent is dropped.
		intentQueue.offer(
			maybeOf(intent),
			100L,
			TimeUnit.MILLISECONDS
		)
	}

	fun showServerSettings() {
		view.openServerSettings(AppConfig.serverUrl(), AppConfig.isSelfHost())
	}

	fun onReloadClicked() {
		flow.reload(diId, origin, loginType, createType)
	}

	fun onSecretTapped() {
		// Post-increment compares the old count, so the eighth tap enables developer mode. Later
		// taps pass 7 and never trigger it again.
		if (loginAttempts++ == 7) {
			settings.setDeveloperMode(true)
			view.showDeveloperOptions()
		}
	}

	fun checkLoginAvailability(login: String) {
		flow.checkLoginAvailability(login, diId, origin, loginType, createType)
	}

	companion object {
		val TAG: String = "CloudLoginPresenter"
		private val unlinkTag: String = "UNLINK_TAG"

		fun create(id: String, origin: String, loginType: ReturnTarget, createType: ObjectId.CreateType): CloudLoginPresenter {
			val loginPresenter = CloudLoginPresenter()
			loginPresenter.applyArguments(DestinationLoginPresenter.createArguments(id, origin, loginType, createType))
			return loginPresenter
		}
	}
}
