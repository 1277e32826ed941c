package security.tls

import android.app.Application
import android.util.Base64
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A desktop computer's server has its own self-signed certificate; the app pins it by the MD5
 * fingerprint from the QR code (NetworkSecurityModule.configureClient).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FingerprintTrustManagerTest {
    private val keyStore = KeyStore.getInstance("PKCS12").apply {
        FingerprintTrustManagerTest::class.java.getResourceAsStream("/security/tls/selfsigned.p12").use { load(it, PASSWORD) }
    }
    private val certificate = keyStore.getCertificate("server") as X509Certificate
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        start()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun call(fingerprint: String?): Int {
        val trustManager = FingerprintTrustManager.create(fingerprint)
        val client = OkHttpClient.Builder().sslSocketFactory(trustManager.createSocketFactory(), trustManager).build()
        return client.newCall(Request.Builder().url("https://127.0.0.1:${server.address.port}/").build()).execute().use { it.code }
    }

    private fun md5(bytes: ByteArray) = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(bytes), Base64.NO_WRAP)

    @Test
    fun theCertificateWithThePinnedFingerprintIsAccepted() {
        assertEquals(204, call(md5(certificate.encoded)))
    }

    @Test
    fun anotherFingerprintOrNoneRefusesTheSelfSignedCertificate() {
        assertThrows(SSLHandshakeException::class.java) { call(md5("another certificate".toByteArray())) }
        // Without a fingerprint the platform's trust anchors decide, and they don't know it.
        assertThrows(SSLHandshakeException::class.java) { call(null) }
    }

    private companion object {
        val PASSWORD = "changeit".toCharArray()
    }
}
