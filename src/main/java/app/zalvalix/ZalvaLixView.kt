/*
 * The screen contract the presenter drives: password requests, progress and loading indicators,
 * invalid-password feedback, error handling and dialog cancellation.
 */
package app.zalvalix

import android.content.DialogInterface
import com.ralrorel.mobile.ui.ErrorHandler
import app.backup.model3.ItemId

interface ZalvaLixView: ErrorHandler, DialogInterface.OnCancelListener {
    fun displayPasswordRequest(destinationId: String, archiveId: String, repositoryObjectId: ItemId, password: String?)

    fun showLoadingArchive()
    fun hideProgress()
    fun showProgress()
    fun showInvalidPasswordError()
}
