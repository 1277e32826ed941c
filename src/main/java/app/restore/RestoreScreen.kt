package app.restore

import android.content.Intent

interface RestoreScreen : RestoreView {
    /**
     * Finish restore process.
     */
    fun finishScreen()

    /**
     * A picked folder a restore can't use: the user is asked to pick again, with these params.
     */
    fun startRestore(data: Intent, restoreParams: RestoreParams)

    /** The picked SD card folder isn't the card's root: the user is asked to give access again. */
    fun showSdCardAccessWrong(restoreParams: RestoreParams)

    /** Keeps read/write access to the picked document tree. */
    fun saveUriPermission(data: Intent)

    fun performFloatingButtonAction()
}
