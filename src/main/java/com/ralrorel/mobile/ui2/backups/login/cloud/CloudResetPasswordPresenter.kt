/*
 * Presenter for the cloud reset-password screen. resetPassword trims the login. On an IO thread it
 * looks up the destination by id, injects dependencies through a component built with that
 * destination, and saves the trimmed login into the injected session. On the main thread it then
 * passes the destination id and the untrimmed login to the view. Any failure goes to
 * logoutWithError, which logs the session out if one was injected and then maps the error onto the
 * view through authActionError. Reset and logout disposables are registered under two tags, which
 * block concurrent runs and let restoreState and destroyView see or clear pending work.
 */
package com.ralrorel.mobile.ui2.backups.login.cloud

import android.os.Bundle
import app.auth.AuthSession
import app.auth.PasswordAuthSession
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.NetworkException
import com.ralrorel.mobile.exception.AccountDoesNotExistException
import com.ralrorel.mobile.exception.InvalidEmailException
import app.glide.DestinationItemHolder
import app.archive2.DestinationDiscovery.DiscoveryStatus
import app.backups.flow.BackupFlowPresenter
import logging.Logger2
import app.destination.login.DestinationLoginPresenter
import app.backup.model2.logSingleAction
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import app.views.LoginView
import app.views.ReturnTarget

class CloudResetPasswordPresenter :
    DestinationLoginPresenter<LoginView, BackupFlowPresenter>() {

    /**
     * Assigned only by the inject call inside the reset callable, so it stays uninitialized until
     * a reset gets that far.
     */
    lateinit var authorization: AuthSession

    init {
        screenName = TAG
    }

    private fun hideLoadingIfTasksActive() {
        // Shows the loading state while either tagged task is still registered, so a recreated
        // view matches work that is still running.
        if (hasTag(RESET_PSW_TASK_TAG) || hasTag(LOGOUT_TASK_TAG)) {
            viewState.showLoading()
        }
    }

    private fun doResetPassword(login: String) {
        viewState.showLoading()

        // Only one reset or logout runs at a time. A repeated call only logs, and the loading
        // state from the previous line stays visible.
        if (!hasTag(RESET_PSW_TASK_TAG) && !hasTag(LOGOUT_TASK_TAG)) {
            Logger2.debug("doResetPassword")

            val stripLogin = login.trim()

            val destinationTask = Single.fromCallable {
                val destination = destinationManager.getDestinationById(getDiId())
                App.getComponent()
                    .plus(DestinationItemHolder(destination))
                    .inject(this)
                // If the injected session is not a PasswordAuthSession, the cast throws and the
                // error reaches logoutWithError.
                with(authorization as PasswordAuthSession) { saveLogin(stripLogin) }
                destination
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
            val task = destinationTask.logSingleAction("resetting the password for $login")
                .doFinally {
                    // Runs after both success and error, so the tag is freed and a later reset can
                    // start.
                    clearTag(RESET_PSW_TASK_TAG)
                    viewState.clearErrors()
                }
                .subscribe(
                    /* onSuccess = */ { navigateToNextScreen(it.id, login) },
                    /* onError = */ { logoutWithError(it) }
                )

            // Registering under the tag is what makes hasTag report the task and lets clearTag
            // drop it.
            addDisposable(RESET_PSW_TASK_TAG, task)
        } else {
            Logger2.info("Ignore 'doResetPassword' process because has active one")
        }
    }

    // Logs out after a failed reset and reports the original error whether or not the logout succeeds
    private fun logoutWithError(error: Throwable) {
        // If the failure happened before injection, for example in getDestinationById, there is no
        // session to log out, so the error is reported directly.
        if (!::authorization.isInitialized) {
            authActionError(error)
            return
        }
        viewState.showLoading()

        val session = authorization
        val logoutTask = Completable.fromCallable { session.logout() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate {
                // Clears the tag after either callback has run.
                clearTag(LOGOUT_TASK_TAG)
                viewState.clearErrors()
            }.subscribe({
                // Both outcomes report the original reset error. A logout failure itself is never
                // shown.
                authActionError(error)
            }, {
                authActionError(error)
            })

        addDisposable(LOGOUT_TASK_TAG, logoutTask)
    }

    private fun navigateToNextScreen(destinationItemId: String, login: String) {
        viewState.onCredentials(destinationItemId, login, getLoginType())
    }


    //region public

    override fun authActionError(e: Throwable) {
        // Errors map onto the view as follows: an invalid email closes the view, a missing account
        // shows progress, network errors get their own display, and everything else gets the
        // generic error.
        viewState.clearErrors()
        if (e is InvalidEmailException) {
            viewState.close()
        } else if (e is AccountDoesNotExistException) {
            viewState.showProgress()
        } else if (e is NetworkException) {
            viewState.showNetworkError(e)
        } else {
            viewState.showError(e)
        }
    }

    /**
     * The bundle is not read. Only the loading state is reapplied from the registered task tags.
     */
    fun restoreState(savedInstanceState: Bundle?) {
        hideLoadingIfTasksActive()
    }

    override fun destroyView(retainState: Boolean) {
        // The tags are kept when state is retained, so restoreState can still find the running
        // tasks.
        if (!retainState) {
            clearTag(RESET_PSW_TASK_TAG)
            clearTag(LOGOUT_TASK_TAG)
        }
        super.destroyView(retainState)
    }

    fun openDestination(destinationItemId: String, loginType: ReturnTarget) {
        requestDestinationSwitch(destinationItemId, loginType)
    }

    fun resetPassword(login: String) = doResetPassword(login)

    //endregion


    companion object {
        private val TAG = "CloudResetPasswordPresenter"
        private const val RESET_PSW_TASK_TAG = "RESET_PSW_TAG"
        private const val LOGOUT_TASK_TAG = "LOGOUT_TAG"

        fun getTag() = TAG

        fun newInstance(
            id: String,
            origin: String,
            loginType: ReturnTarget,
            createType: DiscoveryStatus
        ): CloudResetPasswordPresenter {
            // Arguments are packed by DestinationLoginPresenter.create, and getDiId and
            // getLoginType read them back later.
            return CloudResetPasswordPresenter().apply {
                setArguments(DestinationLoginPresenter.create(id, origin, loginType, createType))
            }
        }
    }
}
