/*
 * Extends DestinationLoginView with what the main screen offers its caller: navigation by
 * destination name with back-stack control, dialogs, full-screen states, launching intents and
 * setting named boolean flags.
 */
package app.views

import android.content.Intent
import app.destination.login.DestinationLoginView

/**
 * View for the main screen of the app.
 */
interface MainView : DestinationLoginView {
    fun navigate(destination: String, addToBackStack: Boolean, clearStack: Boolean)

    fun reset()

    fun refresh()

    fun showDialog()

    fun showError(error: Throwable)

    fun showSplash()

    fun showSummary()

    fun showTerms()

    fun showAccountDisabledDialog()

    fun close()

    fun showLoading()


    fun openIntent(intent: Intent)
    fun goBack()

    fun setFlag(name: String, value: Boolean)

    fun showOnboarding()
}
