/*
 * Hosts a camera QR scanner and hands each scanned code to a discovery step. onCreate asks for the
 * camera permission with RxPermissions, then tells the QrCodeScannerPresenter to start the scan or
 * to close the scanner. initPresenter reuses the presenter kept in presentersHolder under
 * PRESENTER_NAME, and onViewCreated gives it the configured barcode view. When a code is read, a
 * DiscoverPresenter is built, bound to this fragment as its view, and started. Failures show
 * AlertDialogFragment dialogs tagged with DialogId, and onAlertDialogEvent sends their button
 * events back to the two presenters.
 */
package app.qrscanner

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.CancelException
import com.ralrorel.mobile.ui.AbsPresenterFragment
import com.ralrorel.mobile.ui.ExpandableList
import com.ralrorel.mobile.ui.ExpandableList.ExpandMode
import app.restore.HasDisplayMode
import app.restore.ListLayoutMode
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import app.restore.Titled
import app.model.QrCode
import app.model.QrCode.DeviceInfo
import app.dialogs.AlertDialogFragment
import app.dialogs.AlertDialogFragment.Listener.ButtonType as DialogEvent
import app.backups.flow.BackupFlowPresenter
import app.views.ReturnTarget
import app.net.addresses.getAddressesForNetwork
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.journeyapps.barcodescanner.Size
import logging.Logger2
import java.io.Serializable

/**
 * Each interface property below is backed by a private field or a constant getter, so the fragment
 * answers the toolbar, list and display-mode contracts without its own logic.
 */
class QrCodeScannerFragment : AbsPresenterFragment<QrCodeScannerPresenter, QrCodeScannerView>(),
    QrCodeScannerView, Titled, ExpandableList, HasDisplayMode, DiscoverView,
    AlertDialogFragment.Listener<Enum<QrCodeScannerFragment.DialogId>> {
    /**
     * Tags each dialog this fragment shows, so onAlertDialogEvent can route button events and
     * acceptsDialog can claim only these ids.
     */
    enum class DialogId {
        SHOW_ERROR_DIALOG,
        SHOW_RETRY_SCAN_DIALOG,
        SHOW_DISCOVER_ERROR,
        SHOW_LOGIN_ERROR,
        SHOW_NO_PERMISSION_DIALOG,
    }

    /**
     * cameraGranted backs isSelectable2, and isScanning is written by setAllExpanded and read back
     * by isExpanded.
     */
    private var cameraGranted = false
    /**
     * dialogCount and retryCount are read through selectedPosition and itemCount.
     */
    private var dialogCount = 0
    private var retryCount = 0
    private var isScanning = false

    private lateinit var barcodeView: CompoundBarcodeView
    private lateinit var toolbar: Toolbar
    private lateinit var progressBackground: View
    private lateinit var progress: ProgressBar
    /**
     * Stays null until the first completed scan, and each later scan replaces it; the safe calls
     * on it do nothing while it is null.
     */
    private var qrPresenter: DiscoverPresenter? = null
    private val toolbarMode = ExpandMode.COLLAPSE

    /**
     * The Disposable from subscribe is not kept, so the lint warning about the dropped result is
     * suppressed.
     */
    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permission = RxPermissions(requireActivity())
        permission.setLogging(true)

        // The request emits one Boolean, and it is observed on the main thread so the presenter
        // calls below run on the UI thread.
        permission.request(Manifest.permission.CAMERA)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { granted: Boolean ->
                Logger2.verbose("Permission result $granted")
                if (granted) {
                    presenter.startScan()
                } else {
                    Logger2.warn("Permission is not granted")
                    presenter.closeScanner()
                }
            }
    }

    override val selectedPosition: Int
        get() = dialogCount

    override val itemCount: Int
        get() = retryCount

    private fun stopPresenter() {
        presenter.stopView()
    }

    override val isSelectable2: Boolean
        get() = cameraGranted

    override val expandMode: ExpandMode
        get() = toolbarMode

    override val isExpanded: Boolean
        get() = isScanning

    /**
     * The dialog cannot be cancelled, so the user must press a button: positive goes to
     * abortScanAndShowLogin and negative to abortScanSilently, as routed in onAlertDialogEvent.
     */
    override fun close() {
        val dialogParams = AlertDialogFragment.DialogParams(DialogId.SHOW_NO_PERMISSION_DIALOG).apply {
            setMessage(getString(R.string.no_camera_permission_message))
            setPositiveText(getString(R.string.no_camera_permission_open_app_settings_button))
            setNegativeText(getString(R.string.no_camera_permission_cancel_button))
            setCancelable(false)
        }
        fragmentNavigation.showDialog(
            AlertDialogFragment.FACTORY.create(
                dialogParams
            )
        )
    }

    /**
     * Builds a log line such as "type=WIFI; ip=…" from the active network. It returns a fixed text
     * when activeNetworkInfo is null, for example with no connection.
     */
    private val activeNetworkDescription: String
        get() {
            val cm = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            if (activeNetwork != null) {
                val ip = getAddressesForNetwork(activeNetwork)
                return ("type=" + activeNetwork.typeName
                        + "; ip=" + ip)
            }
            return "No Active Network available"
        }

    override fun hideProgress() {
        progressBackground.visibility = View.GONE
        progress.visibility = View.GONE
    }

    override fun setAllExpanded(allExpanded: Boolean) {
        isScanning = allExpanded
    }

    /**
     * The title falls back from deviceType to vendor to the fragment title. For example, a null
     * deviceType with vendor "X" gives "X", and a null device gives the title. A CancelException
     * skips the dialog: it goes to the one-argument showError and then to onResumeAfterError.
     */
    override fun showError(e: Throwable, device: DeviceInfo?) {
        Logger2.warn("showLoginUnparsedError:$e")
        hideProgress()
        val dialogTitle: String = device?.deviceType ?: device?.vendor ?: title
        if (e is CancelException) {
            showError(e)
            presenter.onResumeAfterError()
        } else {
            // Positive opens the installation guide through qrPresenter, and dismissing calls
            // onResumeAfterError.
            val dialogParams = AlertDialogFragment.DialogParams(DialogId.SHOW_LOGIN_ERROR).apply {
                setTitle(dialogTitle)
                setMessage(getString(R.string.scan_qr_code_error_alert_login_message,
                    e.localizedMessage))
                setPositiveText(getString(R.string.button_scan_qr_code_retry_learn_more))
                setNeutralText(getString(R.string.scan_qr_code_error_dismiss_button))
                setCancelable(true)
            }
            fragmentNavigation.showDialog(
                AlertDialogFragment.FACTORY.create(
                    dialogParams
                )
            )
        }
    }

    /**
     * Same flow as showError, but the title and message are fixed, so device is not read.
     */
    override fun showCancelableError(e: Throwable, device: DeviceInfo?) {
        Logger2.warn("showDiscoverError:$e")
        hideProgress()
        if (e is CancelException) {
            showError(e)
            presenter.onResumeAfterError()
        } else {
            val dialogParams = AlertDialogFragment.DialogParams(DialogId.SHOW_DISCOVER_ERROR).apply {
                setTitle(getString(R.string.scan_qr_code_error_alert_discovering_title))
                setMessage(getString(R.string.scan_qr_code_error_alert_discovering_message_pc))
                setPositiveText(getString(R.string.button_scan_qr_code_retry_learn_more))
                setNeutralText(getString(R.string.scan_qr_code_error_dismiss_button))
                setCancelable(true)
            }
            fragmentNavigation.showDialog(
                AlertDialogFragment.FACTORY.create(
                    dialogParams
                )
            )
        }
    }

    /**
     * showProgress and showDiscoverProgress both end in showProgress2, which shows both views that
     * hideProgress hides.
     */
    override fun showProgress() {
        showProgress2()
    }

    fun showDiscoverProgress() {
        showProgress2()
    }

    private fun showProgress2() {
        progressBackground.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE
    }

    /**
     * Progress is hidden and the presenter is told to resume before the error is logged and shown.
     */
    override fun showErrorMessage(e: Throwable) {
        hideProgress()
        presenter.onResumeAfterError()
        Logger2.warn("showDiscoveryCompleteError:$e")
        showError(e)
    }

    override fun resetScanner() {
        Logger2.debug("Active Network: %s", activeNetworkDescription)
    }

    /**
     * Waits LOGIN_DELAY_MILLIS (500 ms) on the main looper, then calls resumeScanning, which
     * forwards to presenter.showScanFailure.
     */
    override fun openLoginScreen() {
        Handler(Looper.getMainLooper()).postDelayed({ this.resumeScanning() },
            LOGIN_DELAY_MILLIS
        )
    }

    private fun resumeScanning() {
        presenter.showScanFailure()
    }

    /**
     * The presenter is paused before the camera preview is paused, and super.onStop runs last.
     */
    override fun onStop() {
        presenter.scanPause(true)
        barcodeView.pause()
        super.onStop()
    }

    /**
     * Read from the arguments set by newInstance. requireArguments throws when there are no
     * arguments, and the cast throws when the key is missing.
     */
    private val loginType: ReturnTarget
        get() = requireArguments().getSerializable(ARG_LOGIN_TYPE) as ReturnTarget

    /**
     * May be null, because newInstance accepts a null id.
     */
    private val preferDiId: String?
        get() = requireArguments().getString(ARG_DI_ID)

    /**
     * The scanned code goes in as its toString text. The discoverer gets the same
     * BackupFlowPresenter scenario as the main presenter, reports to this fragment through
     * bindViewState, and starts with the preferred id.
     */
    override fun onScanCompleted(code: QrCode) {
        qrPresenter =
            DiscoverPresenter.newInstance(code.toString(), presenter.getLoginType()).also { discoverer ->
                discoverer.elScenario = (
                    navigation.getScenario(
                        BackupFlowPresenter::class.java, context,
                        fragmentNavigation
                    )
                )
                discoverer.bindViewState(this)
                discoverer.startDiscovery(requireContext(), preferDiId)
            }
    }

    /**
     * Positive calls restartScan, while negative or cancel calls abortScanForDialog.
     */
    override fun onScanTimeout() {
        Logger2.info("retryScanDialog")
        val dialogParams = AlertDialogFragment.DialogParams(DialogId.SHOW_RETRY_SCAN_DIALOG).apply {
            setTitle(getString(R.string.scan_qr_code_retry_title))
            setMessage(getString(R.string.scan_qr_code_retry_pc_message))
            setPositiveText(getString(R.string.scan_qr_code_retry_button))
            setNegativeText(getString(R.string.scan_qr_code_cancel_button))
            setCancelable(true)
        }
        fragmentNavigation.showDialog(
            AlertDialogFragment.FACTORY.create(
                dialogParams
            )
        )
    }

    /**
     * Uses the library's DefaultDecoderFactory with no explicit formats or hints, character set
     * ISO-8859-1 and scan type 0.
     */
    private fun configureDecoder(barcodeView: CompoundBarcodeView) {
        barcodeView.barcodeView.decoderFactory =
            DefaultDecoderFactory(null, null, "ISO-8859-1", 0)
    }

    /**
     * Reusing a presenter found in presentersHolder keeps its state across fragment instances.
     * elScenario is assigned on every call, including for a reused presenter, and the result is
     * stored in the base class's presenter field.
     */
    override fun initPresenter() {
        var presenter = presentersHolder.findScreen(
            PRESENTER_NAME
        ) as QrCodeScannerPresenter?
        if (presenter == null) {
            presenter = QrCodeScannerPresenter.newInstance(loginType)
            presentersHolder.attachScreen(presenter)
        }
        presenter.elScenario = (
            navigation.getScenario(
                BackupFlowPresenter::class.java, context,
                fragmentNavigation
            )
        )
        this.presenter = presenter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_qr_code_scanner, container, false)
    }

    /**
     * The framing rectangle is a square of the dimension resource, for example 600 px gives
     * 600×600. The barcode view is configured before setBarcodeView hands it to the presenter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val scannerWindowSize = resources.getDimensionPixelSize(
            R.dimen.scan_qr_code_preview_size)
        barcodeView =
            view.findViewById(R.id.barcode_scanner)
        val region =
            Size(scannerWindowSize, scannerWindowSize)
        barcodeView.barcodeView.setFramingRectSize(region)
        // Clears the status text that CompoundBarcodeView shows by default.
        barcodeView.statusView.text = null
        val captionText =
            view.findViewById<TextView>(R.id.scan_qr_code_caption)
        captionText.setText(R.string.qr_code_scanner_pc_caption)
        view.findViewById<Button>(R.id.btn_cancel_scan)
            .setOnClickListener { v: View -> onCancelScanClicked(v) }
        configureDecoder(barcodeView)
        presenter.setBarcodeView(barcodeView)
        toolbar = view.findViewById(R.id.toolbar)
        progressBackground = view.findViewById(R.id.toolbar_progress_background)
        progress = view
            .findViewById(R.id.toolbar_progress)
        toolbar.title = title
        toolbar.setNavigationOnClickListener { v: View -> onNavigateBackClicked(v) }
    }

    private fun onNavigateBackClicked(view: View) {
        requireActivity().onBackPressed()
    }

    /**
     * Tries to cancel the most advanced stage first: login, then discovery, then the scan. `!=
     * true` counts a null qrPresenter as not cancelled, so before any scan completes both checks
     * fail and cancelScan runs.
     */
    private fun onCancelScanClicked(view: View) {
        if (qrPresenter?.cancelLogin() != true) {
            if (qrPresenter?.cancelDiscover() != true) {
                presenter.cancelScan()
            }
        }
    }

    /**
     * Removing the entry means the next initPresenter lookup finds nothing and builds a new
     * presenter. Any running discovery is cancelled before super.onDestroy.
     */
    override fun onDestroy() {
        stopPresenter()
        presentersHolder.removeScreen(PRESENTER_NAME)
        qrPresenter?.cancelDiscover()
        super.onDestroy()
    }

    override val isCollapsible: Boolean
        get() = hasTitle

    /**
     * Loaded on first access from resources, so it needs the fragment to be attached; it is used
     * for the toolbar and as the last fallback for dialog titles.
     */
    override val title: String by lazy {
        resources.getString(R.string.fragment_qrcode_scanner_pc_title)
    }

    /**
     * Each DialogId maps its buttons to a presenter call, and an event not listed for a dialog is
     * ignored. SHOW_DISCOVER_ERROR and SHOW_LOGIN_ERROR are handled the same way.
     */
    override fun onAlertDialogEvent(
        dialogId: Enum<DialogId>,
        dialogInterface: DialogInterface,
        dialogEvent: DialogEvent,
        param1: Any?,
        param2: Serializable?,
    ) {
        Logger2.debug("onAlertDialogEvent dialogId=$dialogId, which=$dialogEvent")
        if (dialogId == DialogId.SHOW_ERROR_DIALOG) {
            when (dialogEvent) {
                DialogEvent.BUTTON_POSITIVE -> presenter.abortScanSilently()
                else -> {}
            }
        } else if (dialogId == DialogId.SHOW_RETRY_SCAN_DIALOG) {
            when (dialogEvent) {
                DialogEvent.BUTTON_POSITIVE -> presenter.restartScan()
                DialogEvent.BUTTON_NEGATIVE, DialogEvent.ON_CANCEL ->
                    presenter.abortScanForDialog()
                else -> {}
            }
        } else if (dialogId == DialogId.SHOW_DISCOVER_ERROR) {
            when(dialogEvent) {
                // Does nothing when no scan has created qrPresenter yet.
                DialogEvent.BUTTON_POSITIVE ->
                    qrPresenter?.showInstallationGuide(DiscoverPresenter.DiscoverStep.ON_LOGIN, requireContext())
                DialogEvent.ON_DISMISS -> presenter.onResumeAfterError()
                else -> {}
            }
        } else if (dialogId == DialogId.SHOW_LOGIN_ERROR) {
            when(dialogEvent) {
                DialogEvent.BUTTON_POSITIVE ->
                    qrPresenter?.showInstallationGuide(DiscoverPresenter.DiscoverStep.ON_LOGIN, requireContext())
                DialogEvent.ON_DISMISS -> presenter.onResumeAfterError()
                else -> {}
            }
        } else if (dialogId == DialogId.SHOW_NO_PERMISSION_DIALOG) {
            when (dialogEvent) {
                DialogEvent.BUTTON_POSITIVE -> presenter.abortScanAndShowLogin()
                DialogEvent.BUTTON_NEGATIVE -> presenter.abortScanSilently()
                else -> {}
            }
        }
    }

    /**
     * Claims a dialog id only when it is one of this fragment's DialogId values, so other screens'
     * enums are rejected.
     */
    override fun acceptsDialog(dialogId: Enum<*>): Boolean {
        return DialogId.values().contains(dialogId)
    }

    /**
     * Always HIDDEN, through the constant visibilityState getter.
     */
    override val displayMode: ListLayoutMode
        get() = visibilityState

    private val visibilityState: ListLayoutMode
        get() =
            ListLayoutMode.HIDDEN

    /**
     * Constant true, so isCollapsible always reports true.
     */
    private val hasTitle: Boolean
        get() =
            true

    companion object {
        private const val ARG_DI_ID = "di_id"
        private const val ARG_LOGIN_TYPE = "login_type"
        private const val PRESENTER_NAME = "QrCodeScannerPresenter"
        /**
         * Delay used by openLoginScreen before it calls resumeScanning.
         */
        const val LOGIN_DELAY_MILLIS = 500L

        /**
         * Stores both values in the argument bundle, so loginType and preferDiId can read them
         * back after the fragment is recreated.
         */
        fun newInstance(diId: String?, loginType: ReturnTarget):
                QrCodeScannerFragment {
            val fragment =
                QrCodeScannerFragment()
            val args = Bundle()
            args.putString(ARG_DI_ID, diId)
            args.putSerializable(ARG_LOGIN_TYPE, loginType)
            fragment.arguments = args
            return fragment
        }
    }
}
