// Installer of the device content-provider stand-ins (Contacts, Calendar, Telephony SMS, MediaStore) in this folder:
// each is registered only for the authorities that the host answers for with no provider of its own, which under
// Robolectric is all of them and on a phone none. Robolectric's own partial fake of MediaStore (FakeMediaProvider: no
// thumbnails tables, no _data on insert, no size after a write) counts as none and is replaced. The installer uses
// only Android APIs plus, by reflection, Robolectric.setupContentProvider, so it compiles with the app and the app's
// start under Robolectric can call it as well as the tests; without Robolectric (a phone) it does nothing. Under
// Robolectric it also names the active network (Wi-Fi), which Robolectric's default leaves unnamed, and creates the
// androidx startup provider, which Android creates before the application starts and Robolectric never, and
// gives the device an Android ID, which a phone always has and Robolectric's lacks. The Wi-Fi network has what a
// phone's has (unmetered, with the internet, validated), and the app's network callbacks are told of it as soon as
// they are registered, as a phone's connectivity thread tells them; Robolectric tells them only of a later change.
package stubs.device

import android.content.ContentProvider
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import java.lang.reflect.Method
import kotlin.concurrent.thread

object DeviceProviders {

    private val standIns: List<Pair<Class<out ContentProvider>, List<String>>> = listOf(
        ContactsProviderStandIn::class.java to listOf(ContactsContract.AUTHORITY),
        CalendarProviderStandIn::class.java to listOf(CalendarContract.AUTHORITY),
        TelephonyProviderStandIn::class.java to listOf("sms", "mms-sms"),
        MediaProviderStandIn::class.java to listOf(MediaStore.AUTHORITY),
    )

    /**
     * Registers each stand-in for those of its authorities that no provider answers for yet; one instance serves all
     * of a stand-in's authorities. Calling it again registers nothing new.
     *
     * @return the authorities registered by this call.
     */
    @JvmStatic
    fun install(context: Context): List<String> {
        val setup = robolectricSetup() ?: return emptyList()
        nameTheActiveNetwork(context)
        tellTheNetworkCallbacks(context)
        // A phone always has an Android ID (hexadecimal); Robolectric's is unset.
        if (Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) == null)
            Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5ca1ab1e0dd5eed5")
        // Android creates the manifest's providers before the application's onCreate; Robolectric doesn't, so the
        // androidx startup provider (WorkManager, the process lifecycle) is created here as the phone would.
        if (!WorkManager.isInitialized()) setup.invoke(null, InitializationProvider::class.java, context.packageName + ".androidx-startup")
        val installed = mutableListOf<String>()
        for ((standIn, authorities) in standIns) {
            val missing = authorities.filterNot { hasProvider(context, it) }
            if (missing.isEmpty()) continue
            setup.invoke(null, standIn, missing.joinToString(";"))
            installed += missing
        }
        return installed
    }

    /** Whether a provider other than one of Robolectric's own fakes answers for [authority]. */
    private fun hasProvider(context: Context, authority: String): Boolean =
        context.contentResolver.acquireContentProviderClient(authority)?.let { client ->
            val provider = client.localContentProvider
            client.close()
            provider?.javaClass?.name?.startsWith("org.robolectric.") != true
        } ?: false

    /**
     * Robolectric's default active network has no type name, which a phone's always has; under Robolectric the phone
     * stands on a connected Wi-Fi network named as Android names it.
     */
    private fun nameTheActiveNetwork(context: Context) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (manager.activeNetworkInfo?.typeName != null) return
        val info = Class.forName("org.robolectric.shadows.ShadowNetworkInfo").getMethod(
            "newInstance", NetworkInfo.DetailedState::class.java, Int::class.java, Int::class.java, Boolean::class.java,
            NetworkInfo.State::class.java
        ).invoke(null, NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) as NetworkInfo
        NetworkInfo::class.java.getDeclaredField("mTypeName").apply { isAccessible = true }.set(info, "WIFI")
        val shadow = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Any::class.java).invoke(null, manager)
        shadow.javaClass.getMethod("setActiveNetworkInfo", NetworkInfo::class.java).invoke(shadow, info)
    }

    /** Whether the device thread telling the network callbacks runs (one for Robolectric's shared state). */
    @Volatile
    private var telling = false

    /**
     * The Wi-Fi network gets the capabilities of a phone's Wi-Fi, and a device thread tells each network callback, once
     * registered, of the active network if its request matches it (Robolectric's own matching), then of its
     * capabilities, as Android does for the networks that already match a new callback's request.
     */
    private fun tellTheNetworkCallbacks(context: Context) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = manager.activeNetwork ?: return
        val capabilities = NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).apply {
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
                NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED).forEach { addCapability(it) }
        }.build()
        val shadowType = Class.forName("org.robolectric.shadows.ShadowConnectivityManager")
        val shadow = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Any::class.java).invoke(null, manager)
        shadowType.getMethod("setNetworkCapabilities", Network::class.java, NetworkCapabilities::class.java).invoke(shadow, wifi, capabilities)
        if (telling) return
        telling = true
        @Suppress("UNCHECKED_CAST")
        val registrations = shadowType.getDeclaredField("networkCallbacks").apply { isAccessible = true }.get(null) as Map<ConnectivityManager.NetworkCallback, Any>
        thread(isDaemon = true, name = "DeviceConnectivity") {
            while (true) {
                Thread.sleep(50)
                val registered = try { HashMap(registrations) } catch (e: ConcurrentModificationException) { continue }
                for ((callback, registration) in registered) {
                    val network = manager.activeNetwork ?: continue
                    val has = manager.getNetworkCapabilities(network) ?: continue
                    val matches = registration.javaClass.getDeclaredMethod("matches", Network::class.java, NetworkCapabilities::class.java, Network::class.java)
                        .apply { isAccessible = true }.invoke(registration, network, has, network) as Boolean
                    @Suppress("UNCHECKED_CAST")
                    val available = registration.javaClass.getDeclaredField("availableNetworks").apply { isAccessible = true }.get(registration) as MutableSet<Network>
                    if (matches && available.add(network)) {
                        callback.onAvailable(network)
                        callback.onCapabilitiesChanged(network, NetworkCapabilities(has))
                    }
                }
            }
        }
    }

    /** Robolectric.setupContentProvider(Class, String), or null where Robolectric is not running. */
    private fun robolectricSetup(): Method? = try {
        Class.forName("org.robolectric.Robolectric", true, DeviceProviders::class.java.classLoader)
            .getMethod("setupContentProvider", Class::class.java, String::class.java)
    } catch (e: ClassNotFoundException) {
        null
    } catch (e: NoSuchMethodException) {
        null
    }
}
