package com.ralrorel.mobile.ui2.backups.login.cloud

import android.os.Bundle
import app.auth.AuthSession
import authorization.PasswordAuthorization
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.NetworkException
import com.ralrorel.mobile.exception.AccountDoesNotExistException
import com.ralrorel.mobile.exception.InvalidEmailException
import app.glide.DestinationItemHolder
import app.archive2.DestinationDiscovery.DiscoveryStatus
import app.backups.flow.BackupFlowPresenter
import logging.Logger2
import app.destination.login.DestinationLoginPresenter
import rx.describedAs
import app.views.LoginView
import app.views.ReturnTarget

/**
 * Presenter for the cloud password reset screen. At most one reset or logout task runs at a time,
 * and each is tracked by its tag.
 */
class CloudResetPasswordPresenter :
    DestinationLoginPresenter<LoginView, BackupFlowPresenter>() {

    lateinit var authorization: AuthSession

    init {
        name = TAG
    }

    private fun hideLoadingIfTasksActive() {
        // If either tag is still held, a task outlived the view, so the progress indicator is
        // shown again for it.
        if (hasTag(RESET_PSW_TASK_TAG) || hasTag(LOGOUT_TASK_TAG)) {
            viewState.showProgress()
        }
    }

    private fun doResetPassword(login: String) {
        viewState.showProgress()

        // A call while a reset or logout is tagged only logs and returns, and progress stays
        // shown.
        if (!hasTag(RESET_PSW_TASK_TAG) && !hasTag(LOGOUT_TASK_TAG)) {
            Logger2.debug("doResetPassword")

            // Only the saved login is trimmed. The untrimmed value is used in the task description
            // and on navigation.
            val stripLogin = login.trim()

            val destinationTask = ud.t_2.l {
                val destination = navigation.getDestination(diId)
                App.getComponent()
                    .destination(DestinationItemHolder(destination))
                    .inject(this)
                // The injected session must be a PasswordAuthorization for this cast to hold.
                with(authorization as PasswordAuthorization) { saveLogin(stripLogin) }
                destination
            }
                .t(se.a_2.c())
                .p(wd.a_2.a())
            val task = destinationTask.describedAs("resetting the password for $login")
                .c {
                    clearTag(RESET_PSW_TASK_TAG)
                    viewState.hideProgress()
                }
                .r(
                    /* onSuccess = */ { navigateToNextScreen(it.id, login) },
                    /* onError = */ { logoutWithError(it) }
                )

            addDisposable(RESET_PSW_TASK_TAG, task)
        } else {
            Logger2.info("Ignore 'doResetPassword' process because has active one")
        }
    }

    // Logs out after a failed reset and reports the original error whether or not the logout succeeds
    private fun logoutWithError(error: Throwable) {
        viewState.showProgress()

        // Captures the session held now, so this logout targets it even if the field is
        // reassigned.
        val session = authorization
        val logoutTask = ud.b_2.q { session.logout() }
            .x(se.a_2.c())
            .t(wd.a_2.a())
            .i {
                clearTag(LOGOUT_TASK_TAG)
                viewState.hideProgress()
            }.v({
                onAuthActionError(error)
            }, {
                onAuthActionError(error)
            })

        addDisposable(LOGOUT_TASK_TAG, logoutTask)
    }

    private fun navigateToNextScreen(destinationItemId: String, login: String) {
        viewState.onPasswordReset(destinationItemId, login, loginType)
    }


    //region public

    override fun onAuthActionError(e: Throwable) {
        viewState.hideProgress()
        // Known failures get specific messages, and anything else falls back to the generic error.
        if (e is InvalidEmailException) {
            viewState.showInvalidEmailError()
        } else if (e is AccountDoesNotExistException) {
            viewState.showAccountDoesNotExistError()
        } else if (e is NetworkException) {
            viewState.showNetworkError(e)
        } else {
            viewState.showError(e)
        }
    }

    fun restoreState(savedInstanceState: Bundle?) {
        hideLoadingIfTasksActive()
    }

    override fun destroyView(retainState: Boolean) {
        // Both task tags are cleared only on a final destroy. With retained state, restoreState
        // shows progress again while either task is tagged.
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
            return CloudResetPasswordPresenter().apply {
                // The base class builds the arguments from the id, origin, login type and
                // discovery status.
                setArguments(DestinationLoginPresenter.createArguments(id, origin, loginType, createType))
            }
        }
    }
}
