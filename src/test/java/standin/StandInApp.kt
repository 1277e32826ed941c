package standin

import androidkeystore.AndroidKeyStoreStandIn
import com.ralrorel.mobile.App
import stubs.device.DeviceProviders

/**
 * The application that the tests and the start (StartTheApp) run, named in robolectric.properties: the app's App, with
 * the stand-ins in place before it starts, as a phone has its servers, keystore and content providers before the app
 * runs. The cloud and feedback servers answer on this machine (AppConfig points the app at them), then the keystore
 * and the device's providers; then App.onCreate builds its clients on them.
 */
open class StandInApp : App() {
    override fun onCreate() {
        StandInServers.start()
        AndroidKeyStoreStandIn.install()
        DeviceProviders.install(this)
        super.onCreate()
    }
}
