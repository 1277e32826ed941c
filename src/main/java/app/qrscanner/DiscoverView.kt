/*
 * Screen callbacks driven by DiscoverPresenter: progress show and hide, plus plain,
 * device-specific or cancelable error displays.
 */
package app.qrscanner

import app.destination.login.DestinationLoginView
import app.model.QrCode

interface DiscoverView : DestinationLoginView {
    fun showError(throwable: Throwable, deviceInfo: QrCode.DeviceInfo?)
    fun showErrorMessage(throwable: Throwable)
    fun showProgress()
    fun showCancelableError(throwable: Throwable, deviceInfo: QrCode.DeviceInfo?)
    fun hideProgress()
}
