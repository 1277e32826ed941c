package standin

import android.Manifest
import android.os.Looper
import app.archive2.DestinationDiscovery
import app.auth.PasswordAuthSession
import app.di.DestinationWithStats
import app.di.DiscoveryConfigFactory
import app.qrscanner.QrCodeScannerFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.ui.TheMainActivity
import com.ralrorel.mobile.util.QrCodeHelper
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf
import standin.desktop.DesktopStandIn

/** Room refuses the main thread, as on a phone: the app's destination work runs on a worker, as the app runs it. */
fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

/**
 * The running app's destination for the desktop stand-in, paired from its QR code as DiscoverPresenter pairs it
 * (found by probing its address, its log-in saved); the first look for the phone's archive on it (the Backups
 * card's) logs in with the saved log-in.
 */
fun pairComputer(desktop: DesktopStandIn): DestinationWithStats = offMain {
    val infra = App.getInfrastructureComponent()
    val qr = QrCodeHelper().parseResult(BarcodeResult(Result(desktop.qrPayload(), null, null, BarcodeFormat.QR_CODE), null))
    val found = infra.discoverySource.discover(infra.context, DiscoveryConfigFactory.fromQrCode(qr), 10_000)
    val computer = DestinationDiscovery(infra.context, infra.fileSystem, infra.appSettings).discoverLocal(null, qr, found).blockingGet()
    (computer.credentials as PasswordAuthSession).savePassword(qr.username, qr.password.toCharArray())
    computer.certificates.fetchArchive(computer.path, true)
    computer as DestinationWithStats
}

/** The running app's destination for a cloud stand-in, the user logged in with a password (AuthServiceImpl). */
fun logInToCloud(cloud: CloudStandIn, login: String, password: String): DestinationWithStats = offMain {
    val infra = App.getInfrastructureComponent()
    val (_, destination) = DestinationDiscovery(infra.context, infra.fileSystem, infra.appSettings).discoverCloud(null, false, cloud.url).blockingGet()
    (destination.credentials as PasswordAuthSession).saveSecret(login, password.toCharArray())
    destination as DestinationWithStats
}

/** Opens the QR scanner from the choose-destination screen as the user does: the camera allowed, the Computer row, the guide's scan button. */
fun TheMainActivity.openTheScanner() {
    shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
    chooseRow(R.string.destination_type_local_pc_name)
    tap(getString(R.string.scan_qr_code_button))
}

/**
 * Pairs with the desktop stand-in from the choose-destination screen as the user does: the camera allowed, the
 * Computer row, the guide's scan button, and the camera decodes the code the computer shows (the decoded text goes to
 * the scanner's callback).
 */
fun TheMainActivity.scanTheComputersCode(desktop: DesktopStandIn) {
    openTheScanner()
    val barcodeView = shown(QrCodeScannerFragment::class.java).requireView().findViewById<CompoundBarcodeView>(R.id.barcode_scanner).barcodeView
    val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(barcodeView) as BarcodeCallback
    callback.barcodeResult(BarcodeResult(Result(desktop.qrPayload(), null, null, BarcodeFormat.QR_CODE), null))
    shadowOf(Looper.getMainLooper()).idle()
}
