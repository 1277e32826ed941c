package app.api3

import android.app.Application
import app.di.DiscoveryConfigFactory
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.ralrorel.mobile.domain.entity.LoginData
import com.ralrorel.mobile.util.QrCodeHelper
import java.net.URI
import javax.net.ssl.SSLHandshakeException
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import security.tls.FingerprintTrustManager
import security.tls.createSocketFactory
import standin.desktop.DesktopStandIn

/**
 * Logging in to a computer paired by its QR code (job U4): the token log-in runs over TLS pinned
 * to the certificate fingerprint of the code, as NetworkSecurityModule.configureClient sets it up.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DesktopLoginTest {
    private val desktop = DesktopStandIn().start()

    @After
    fun tearDown() = desktop.stop()

    private fun scanned() = QrCodeHelper().parseResult(
        BarcodeResult(Result(desktop.qrPayload(), null, null, BarcodeFormat.QR_CODE), null)
    )

    private fun accountApi(url: String, fingerprint: String?): AccountApi {
        val trustManager = FingerprintTrustManager.create(fingerprint)
        val client = OkHttpClient.Builder().sslSocketFactory(trustManager.createSocketFactory(), trustManager).build()
        return Retrofit.Builder().baseUrl(url).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(AccountApi::class.java)
    }

    @Test
    fun theLogInOfTheQrCodeIsSentOverTheCertificateItPins() {
        val qr = scanned()
        val api = accountApi(qr.url, DiscoveryConfigFactory.fromQrCode(qr).fingerprint)

        val tokens = api.loginWithToken(
            URI.create(qr.url).resolve("/api/idp/v1/token").toString(),
            LoginData(qr.username, qr.password).getFieldMap()
        ).execute().body()!!

        assertEquals(desktop.tokens.single(), tokens.idToken)
        val login = desktop.received.single { it.path == "/api/idp/v1/token" }.form
        assertEquals(desktop.user, login["username"])
        assertEquals(desktop.password, login["password"])
        assertEquals("password", login["grant_type"])
    }

    @Test
    fun aServerWithAnotherCertificateIsRefusedBeforeAnythingIsSent() {
        val qr = scanned()
        val impostor = DesktopStandIn(desktop.user, desktop.password).start()
        try {
            val api = accountApi(impostor.url, qr.fingerprint)
            assertThrows(SSLHandshakeException::class.java) {
                api.loginWithToken(impostor.url + "api/idp/v1/token", LoginData(qr.username, qr.password).getFieldMap()).execute()
            }
            assertTrue(impostor.received.isEmpty())
        } finally {
            impostor.stop()
        }
    }
}
