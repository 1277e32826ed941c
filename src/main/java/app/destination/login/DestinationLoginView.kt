/*
 * View contract for destination login screens, adding a callback that shows network failures.
 */
package app.destination.login

import com.ralrorel.mobile.domain.exception.NetworkException
import com.ralrorel.mobile.ui.PresenterView

interface DestinationLoginView : PresenterView {
    fun showNetworkError(networkException: NetworkException)
}
