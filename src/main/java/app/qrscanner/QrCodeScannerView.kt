package app.qrscanner

import app.model.QrCode
import com.ralrorel.mobile.ui.PresenterView

/**
 * Screen contract through which the scanner presenter reports timeouts, results and navigation
 * requests.
 */
interface QrCodeScannerView : PresenterView {
    fun resetScanner()
    fun close()
    fun openLoginScreen()
    fun onScanTimeout()
    fun onScanCompleted(qrCode: QrCode)
}
