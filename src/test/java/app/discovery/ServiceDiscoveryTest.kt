package app.discovery

import android.app.Application
import app.di.DiscoveryConfig
import app.di.DiscoveryConfigFactory
import com.ralrorel.mobile.util.QrCodeHelper
import java.net.ServerSocket
import java.util.concurrent.TimeoutException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.desktop.DesktopStandIn

/**
 * Finding the computer of a scanned QR code (job U4): NSD has no peer here, so the host probe of
 * the code's address reaches it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServiceDiscoveryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val desktop = DesktopStandIn().start()

    @After
    fun tearDown() = desktop.stop()

    @Test
    fun theComputerIsFoundAtTheAddressOfItsQrCode() {
        val qr = QrCodeHelper().parseQrCode(desktop.qrJson().toString())
        val result = ServiceDiscovery().discover(context, DiscoveryConfigFactory.fromQrCode(qr), 10_000)

        assertEquals(DiscoveryResult("127.0.0.1", desktop.port), result)
    }

    @Test
    fun discoveryGivesUpWhenNothingAnswers() {
        val closedPort = ServerSocket(0).use { it.localPort }
        val config = DiscoveryConfig(origin = "https://127.0.0.1:$closedPort/", ips = listOf("127.0.0.1"))

        val started = System.currentTimeMillis()
        assertThrows(TimeoutException::class.java) { ServiceDiscovery().discover(context, config, 1_000) }
        assert(System.currentTimeMillis() - started < 5_000)
    }
}
