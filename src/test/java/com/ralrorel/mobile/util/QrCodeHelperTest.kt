package com.ralrorel.mobile.util

import android.app.Application
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.desktop.DesktopStandIn

/** The QR code a computer shows (job U4): its blocks merged into the pairing data. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QrCodeHelperTest {
    private val desktop = DesktopStandIn()

    private fun scan(text: String) = BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null)

    @Test
    fun theComputersCodeGivesItsAddressLoginAndFingerprint() {
        val qr = QrCodeHelper().parseResult(scan(desktop.qrPayload()))

        assertEquals(desktop.url, qr.url)
        assertEquals(listOf("127.0.0.1"), qr.ip)
        assertEquals(desktop.serviceName, qr.bonjourService)
        assertEquals(desktop.user, qr.username)
        assertEquals(desktop.password, qr.password)
        assertEquals(desktop.fingerprint, qr.fingerprint)
        assertEquals("desktop", qr.destination?.deviceType)
    }

    @Test
    fun aBrokenOrIncompleteCodeIsRefused() {
        val payload = desktop.qrPayload()
        // The second block's size runs past the end of the code.
        val truncated = payload.dropLast(3)
        assertThrows(QrCodeHelper.QrCodeHelperException::class.java) { QrCodeHelper().parseResult(scan(truncated)) }
        // A block without the magic byte.
        val unmarked = "\u0000" + payload.drop(1)
        assertThrows(QrCodeHelper.QrCodeHelperException::class.java) { QrCodeHelper().parseResult(scan(unmarked)) }
        // Only the fingerprint block: the JSON block is missing.
        val fingerprintOnly = payload.substring(payload.length - 20)
        val error = assertThrows(QrCodeHelper.QrCodeHelperException::class.java) { QrCodeHelper().parseResult(scan(fingerprintOnly)) }
        assertEquals("Missing JSON block", error.message)
    }
}
