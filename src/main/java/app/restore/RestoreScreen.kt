package app.restore

import android.content.Intent

interface RestoreScreen : RestoreView {
    fun handleIntent(data: Intent?)

    fun showRestoreParams(params: RestoreParams?)

    /**
     * Finish restore process.
     */
    fun finishScreen()

    fun showError()

    /**
     * Both the intent and the params may be null.
     */
    fun startRestore(data: Intent?, params: RestoreParams?)
}
