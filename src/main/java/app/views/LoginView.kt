package app.views

import app.destination.login.DestinationLoginView

/**
 * View for login screens for the UI.
 */
interface LoginView : DestinationLoginView {
    fun showLoading()
    fun clearErrors()
    fun showFailure(error: Throwable)


    /**
     * returnTarget selects the flow to resume once credentials are submitted.
     */
    fun onCredentials(username: String, password: String, returnTarget: ReturnTarget)
    fun close()
    fun showProgress()
}
