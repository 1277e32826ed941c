package standin

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.provider.MediaStore
import android.provider.Telephony
import analysis.ResourceType
import app.attendee.CalendarEventLoader
import app.attendee.CalendarRepository
import app.attendee.CalendarResource
import app.contacts2.ContactStore
import app.contacts2.GroupStore
import app.database.cursor.CloseableIterator
import app.database.cursor.Identifiable
import app.database.cursor.collectToList
import app.media2.PhotoMediaSource
import app.media2.VideoResourceProvider
import app.messages.threads.SmsLoader
import app.messages.threads.ThreadRetriever
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import stubs.device.DeviceProviders

/**
 * The phone's content, put into the device stand-ins as the phone's own apps would put it: contacts,
 * a calendar with events, text messages, photos and videos.
 */
class PhoneContent(private val context: Context) {
    private val resolver = context.contentResolver

    init {
        DeviceProviders.install(context)
        // The phone's shared storage is its primary volume. Robolectric keeps the media files
        // (external storage) and the app's external files in two folders of its sandbox, which a
        // phone has on one volume: the volume is the sandbox.
        shadowOf(context.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory().parentFile, "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build()
        )
    }

    /** A contact with a name and a mobile number; returns its raw contact id. */
    fun contact(given: String, number: String = "+1 555 0100"): Long {
        val operations = arrayListOf(
            ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, "ann@example.com").withValue(RawContacts.ACCOUNT_TYPE, "com.example").build(),
            ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, given).build(),
            ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build(),
        )
        return ContentUris.parseId(resolver.applyBatch(ContactsContract.AUTHORITY, operations)[0].uri!!)
    }

    /** Gives the contact another number, as the contacts app does when one edits it. */
    fun changeNumber(rawContactId: Long, number: String) {
        resolver.update(Data.CONTENT_URI, ContentValues().apply { put(Phone.NUMBER, number) },
            "${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?", arrayOf(rawContactId.toString(), Phone.CONTENT_ITEM_TYPE))
    }

    fun calendar(name: String = "Personal"): Long = CalendarRepository.insertCalendar(resolver, CalendarResource(ContentValues().apply {
        put(Calendars.ACCOUNT_NAME, "ann@example.com")
        put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
        put(Calendars.NAME, name)
        put(Calendars.CALENDAR_DISPLAY_NAME, name)
        put(Calendars.CALENDAR_COLOR, 0xFF3366)
        put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
        put(Calendars.OWNER_ACCOUNT, "ann@example.com")
    })).getAsLong(Calendars._ID)

    fun event(calendarId: Long, title: String, start: Long = 1_700_000_000_000): Long =
        ContentUris.parseId(resolver.insert(Events.CONTENT_URI, ContentValues().apply {
            put(Events.CALENDAR_ID, calendarId)
            put(Events.TITLE, title)
            put(Events.DTSTART, start)
            put(Events.DTEND, start + 3_600_000)
            put(Events.EVENT_TIMEZONE, "UTC")
        })!!)

    /** A received text message; the provider files it under the thread of its address. */
    fun sms(address: String, body: String, date: Long = 1_700_000_000_000): Long =
        ContentUris.parseId(resolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put(Telephony.Sms.ADDRESS, address)
            put(Telephony.Sms.BODY, body)
            put(Telephony.Sms.DATE, date)
            put(Telephony.Sms.READ, 1)
        })!!)

    fun photo(name: String, bytes: ByteArray = ByteArray(3000) { it.toByte() }): Uri =
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, "image/jpeg", "DCIM/Camera/", bytes)

    fun video(name: String, bytes: ByteArray = ByteArray(5000) { (it * 7).toByte() }): Uri =
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, name, "video/mp4", "Movies/", bytes)

    private fun media(collection: Uri, name: String, mimeType: String, folder: String, bytes: ByteArray): Uri {
        val uri = resolver.insert(collection, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
        })!!
        resolver.openOutputStream(uri)!!.use { it.write(bytes) }
        return uri
    }

    fun delete(uri: Uri) = resolver.delete(uri, null, null)

    /** What the app reads of the given type: each resource's id and version, in the reader's order. */
    fun resources(type: ResourceType): List<Pair<Any, Long>> = when (type) {
        ResourceType.CONTACT_GROUP -> GroupStore.loadAll(context)
        ResourceType.CONTACT -> ContactStore.loadAll(context)
        ResourceType.MESSAGE_THREAD -> ThreadRetriever.openIterator(context)
        ResourceType.MESSAGE -> SmsLoader.openIterator(context)
        ResourceType.CALENDAR -> CalendarRepository.openIterator(context)
        ResourceType.CALENDAR_EVENT -> CalendarEventLoader.openIterator(context)
        ResourceType.PHOTO -> PhotoMediaSource.loadAll(context)
        ResourceType.VIDEO -> VideoResourceProvider.loadAll(context)
    }.let { @Suppress("UNCHECKED_CAST") (it as CloseableIterator<Identifiable<Any>>) }
        .collectToList().map { it.id to it.version }
}
