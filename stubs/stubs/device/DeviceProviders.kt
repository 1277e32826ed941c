// Installer of the device content-provider stand-ins (Contacts, Calendar, Telephony SMS, MediaStore) in this folder:
// each is registered only for the authorities that the host answers for with no provider of its own, which under
// Robolectric is all of them and on a phone none. Robolectric's own partial fake of MediaStore (FakeMediaProvider: no
// thumbnails tables, no _data on insert, no size after a write) counts as none and is replaced. The installer uses
// only Android APIs plus, by reflection, Robolectric.setupContentProvider, so it compiles with the app and the app's
// start under Robolectric can call it as well as the tests; without Robolectric (a phone) it does nothing.
package stubs.device

import android.content.ContentProvider
import android.content.Context
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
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
