/*
 * Declares the calls a presenter makes on its screen: show destination items, report start, finish
 * or error, show a message or loading, plus inherited progress callbacks.
 */
package app.login

import app.restore.ProgressCallbacks
import com.ralrorel.mobile.ui.PresenterView
import com.ralrorel.mobile.ui2.backups.choose.ChooseDestinationItem

interface ChooseBackupsView : ProgressCallbacks, PresenterView {
	fun showBackups(backups: List<ChooseDestinationItem>)

	fun onStart()

	fun onError(error: Throwable?)

	fun onFinish()

	fun showMessage(title: String?, message: String?)

	fun showLoading()
}
