/*
 * Declares the display calls DetailsPresenter makes on the details screen, plus error display from
 * ErrorHandler.
 */
package app.details

import com.ralrorel.mobile.ui.ErrorHandler

interface DetailsView : ErrorHandler {

    fun setLogin(login: String?)

    fun setIp(ip: String?)

    fun setHost(host: String)

    fun setDate(date: String)

    fun showUnlinkDialog(name: String?)

    fun showProgress()

    fun hideProgress()
}
