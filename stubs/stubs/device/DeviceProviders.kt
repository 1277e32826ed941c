// Installer of the device content-provider stand-ins (Contacts, Calendar, Telephony SMS, MediaStore) in this folder:
// each is registered only for the authorities that the host answers for with no provider of its own, which under
// Robolectric is all of them and on a phone none. Robolectric's own partial fake of MediaStore (FakeMediaProvider: no
// thumbnails tables, no _data on insert, no size after a write) counts as none and is replaced. The installer uses
// only Android APIs plus, by reflection, Robolectric.setupContentProvider, so it compiles with the app and the app's
// start under Robolectric can call it as well as the tests; without Robolectric (a phone) it does nothing. Under
// Robolectric it also names the active network (Wi-Fi), which Robolectric's default leaves unnamed, and creates the
// androidx startup provider, which Android creates before the application starts and Robolectric never, and
// gives the device an Android ID, which a phone always has and Robolectric's lacks.
package stubs.device

import android.content.ContentProvider
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import java.lang.reflect.Method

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
