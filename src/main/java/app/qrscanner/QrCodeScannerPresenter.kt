/*
 * Runs a QR code scan screen: the camera view is attached through setBarcodeView, lifecycle
 * callbacks and public actions pause or resume it, and a 10-second timer guards each scan attempt.
 * Decoded barcodes arrive in scanCallback, which stops the timer and camera, then parses the code.
 * Success delivers the code and marks the scanner stopped. A parse failure counts toward a retry
 * limit. Pause state, error count and the stopped flag are shared by all these paths, and
 * setBarcodeView must come before scanning does anything.
 */
package app.qrscanner

import android.os.Bundle
import android.os.CountDownTimer
import app.backups.flow.BackupFlowPresenter
import logging.Logger
import app.model.QrCode
import app.restore.TaggedBaseView
import app.util.toHex
import com.ralrorel.mobile.ui2.backups.login.cloud.LoginType
import com.ralrorel.mobile.util.QrCodeHelper
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.CompoundBarcodeView
import java.io.UnsupportedEncodingException
import com.journeyapps.barcodescanner.BarcodeCallback as a_2
import com.journeyapps.barcodescanner.BarcodeResult as b_2
import org.json.JSONException

class QrCodeScannerPresenter : TaggedBaseView<QrCodeScannerView, BackupFlowPresenter>() {
    companion object {
        /**
         * The login type travels in the fragment arguments under "login_type", which getLoginType
         * reads back.
         */
        fun newInstance(loginType: LoginType): QrCodeScannerPresenter {
            return QrCodeScannerPresenter().apply {
                arguments = Bundle().apply {
                    putSerializable("login_type", loginType)
                }
            }
        }
    }

    init {
        screenName = "QrCodeScannerPresenter"
    }

    private var barcodeView: CompoundBarcodeView? = null
    /**
     * Records an explicit pause. scanResume(false) respects it, so a lifecycle resume does not
     * restart a camera paused for a result or a timeout.
     */
    private var scanPaused = false
    private var lastResult: QrCode? = null
    /**
     * Counts consecutive parse failures. It is reset on success, on a fresh startScan, or when the
     * retry limit is hit.
     */
    private var errorCount = 0
    /**
     * Set once a code is delivered or the screen is destroyed. It keeps onStart from restarting
     * scanning and makes late callbacks ignore results.
     */
    private var stopped = false

    override fun onDestroy() {
        Logger.debug("onDestroy")
        // The timer is cancelled before the camera stops, so onFinish cannot act on a torn-down
        // view. stopBarcodeView dereferences barcodeView with !!, so setBarcodeView is expected to
        // have run.
        stopScanControl()
        scanPause(true)
        stopBarcodeView()
        super.onDestroy()
    }

    override fun onStart() {
        Logger.debug("resume")
        super.onStart()
        // A scan that has delivered its code stays stopped until startScan.
        if (stopped) return
        startScanControl(true)
        // Passing false leaves scanPaused as it was, so the camera resumes only if no explicit
        // pause is in force.
        scanResume(setState = false)
    }

    override fun onStop() {
        Logger.debug("pause")
        stopScanControl()
        scanPause(true)
        super.onStop()
    }

    fun setBarcodeView(barcodeView: CompoundBarcodeView) {
        this.barcodeView = barcodeView
    }

    fun startScan() {
        Logger.debug("startScan barcodeView=$barcodeView")
        val view = barcodeView ?: return

        stopped = false
        // Any earlier decode is stopped before decodeSingle registers the callback for one result.
        view.barcodeView?.stopDecoding()
        view.decodeSingle(scanCallback)
        startScanControl(true)
        scanResume(setState = true)
    }

    private fun startScanControl(resetErrors: Boolean) {
        Logger.debug("startScanControl scanPaused=$scanPaused, resetErrors=$resetErrors")
        viewState.resetScanner()

        // retryScan passes false here, so failures keep accumulating across retries.
        if (resetErrors) { errorCount = 0 }
        if (scanPaused) { scanResume(true) }

        // Cancelling first makes start begin a full new 10-second window instead of overlapping a
        // running one.
        scanTimer.cancel()
        scanTimer.start()
    }

    private fun stopScanControl() {
        Logger.debug("stopScanControl")
        scanTimer.cancel()
    }

    private fun scanResume(setState: Boolean) {
        Logger.debug("scanResume barcodeView=$barcodeView setState=$setState\"")
        if (barcodeView == null) {
            return
        }

        Logger.debug("scanResume setState=$setState")
        if (setState) { scanPaused = false }
        Logger.debug("scanResume scanPaused=$scanPaused")
        if (!scanPaused) {
            barcodeView!!.resume()
        }
    }

    fun scanPause(setState: Boolean) {
        Logger.debug("scanPause setState=$setState")
        if (setState) { scanPaused = true }
        barcodeView?.pause()
    }

    private fun retryScan() {
        Logger.debug("retryScan errorCount=$errorCount")
        // Worked example: failures one to five raise errorCount to 5 and restart scan control. The
        // sixth makes it 6, which is above 5, so a timeout is reported and the count resets.
        if (errorCount > 5) {
            scanTimer.cancel()
            errorCount = 0
            viewState.onScanTimeout()
        } else {
            startScanControl(resetErrors = false)
        }
    }

    // Reports a timeout when scanning has been running for 10 seconds without a result
    private val scanTimer = object : CountDownTimer(10000L, 10000L) {

        override fun onTick(millisUntilFinished: Long) {}

        // If the fragment is not resumed, nothing happens. If scanning is paused and lastResult is
        // null, another 10-second window starts instead of a timeout.
        override fun onFinish() {
            Logger.debug("CountDownTimer onFinish states={${isResumed()}, ${viewState}}")
            if (!isResumed()) {
                return
            }

            Logger.debug("CountDownTimer onFinish scanPaused=$scanPaused")
            if (scanPaused) {
                if (lastResult == null) {
                    this.start()
                }
            } else {
                scanPause(true)
                viewState.onScanTimeout()
            }
        }
    }

    fun getLoginType(): LoginType {
        // Depends on newInstance having stored a LoginType. requireArguments throws when the
        // fragment has no arguments.
        return requireArguments().getSerializable("login_type") as LoginType
    }

    fun abortScanSilently() {
        onScanAborted()
    }

    fun abortScanAndShowLogin() {
        onScanAborted()
        viewState.openLoginScreen()
    }

    fun closeScanner() {
        stopScanControl()
        scanPause(true)
        viewState.close()
    }

    fun onResumeAfterError() {
        Logger.debug("onResumeAfterError")
        startScan()
    }

    fun abortScanForDialog() {
        onScanAborted()
    }

    fun restartScan() {
        startScan()
    }

    fun cancelScan() {
        Logger.event("cancelScan")
        stopScanControl()
        scanPause(true)
        // Unlike the abort helpers, this also stops the timer and pauses the camera before
        // reporting the abort.
        onScanAborted()
    }

    fun showScanFailure() {
        elScenario.openApplicationSettings(4)
    }

    private val scanCallback = object : a_2 {
        override fun possibleResultPoints(resultPoints: List<ResultPoint>) {}

        override fun barcodeResult(result: b_2) {
            handleQrCode(result)
        }

        // Synchronized on the callback object, so two results cannot both pass the stopped check
        // and deliver at once.
        @Synchronized
        private fun handleQrCode(result: b_2) {
            Logger.debug("handleQrCode")
            if (stopped) {
                Logger.debug("Ignore as stopped")
                return
            }

            // The timer and camera are stopped before parsing, so a timeout cannot fire while the
            // code is being handled.
            stopScanControl()
            scanPause(true)

            Logger.debug("QR code raw:${result.rawBytes?.toHex()}")

            val qrCodeHelper = QrCodeHelper()
            try {
                val qrCode = qrCodeHelper.parseResult(result)
                deliverResult(qrCode)
                // The count is reset only after deliverResult returns without throwing.
                errorCount = 0
            } catch (e: UnsupportedEncodingException) {
                Logger.error("Error parse QrCode:%s", e)
                errorCount += 1
                retryScan()
            } catch (e: JSONException) {
                Logger.error("Error parse QrCode:%s", e)
                errorCount += 1
                retryScan()
            } catch (e: QrCodeHelper.QrCodeHelperException) {
                Logger.error("Error parse QrCode:%s", e)
                errorCount += 1
                retryScan()
            }

        }
    }

    private fun stopBarcodeView() {
        // The flag is set before decoding stops, so any result arriving afterward is dropped by
        // handleQrCode.
        stopped = true
        barcodeView!!.barcodeView?.stopDecoding()
    }

    private fun deliverResult(qrCode: QrCode) {
        Logger.info("onScanCompleted:$qrCode")
        stopBarcodeView()
        viewState.onScanCompleted(qrCode)
    }

    private fun onScanAborted() {
        Logger.info("onScanAborted")
        elScenario.onScanAborted()
    }
}
