package com.ralrorel.mobile.domain.serialization.wrm

import android.content.ContentValues
import android.net.Uri
import android.provider.CalendarContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.provider.MediaStore
import app.attendee.AttendeeValues
import app.attendee.EventRecord
import app.attendee.EventResource
import app.backup.model3.MediaKind
import app.contacts2.ContactResource
import app.contacts2.GroupResource
import app.media2.MediaRoot
import app.media2.MediaStoreItem
import app.messages.threads.SmsResource
import app.sync.MessageDirection
import app.sync.MessageStatus
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.ralrorel.mobile.domain.entity.mapper.message.MessageStateJsonMapper
import com.ralrorel.mobile.domain.entity.mapper.message.MessageTypeJsonMapper
import com.ralrorel.mobile.domain.wrm.entity.deserializer.PropertyMapTypeAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.ralrorel.mobile.domain.wrm.entity.MessageEntity as WrmMessageEntity

/** The WRM serializers: what they upload and how the metadata they wrote is read back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WrmSerializersTest {

    /** The network Gson of NetworkSecurityModule, less the page deserializer. */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(MessageDirection::class.java, MessageTypeJsonMapper())
        .registerTypeAdapter(MessageStatus::class.java, MessageStateJsonMapper())
        .registerTypeAdapter(TypeToken.getParameterized(MutableMap::class.java, String::class.java, Any::class.java).type, PropertyMapTypeAdapter())
        .create()

    private fun json(data: String): JsonObject = JsonParser.parseString(data).asJsonObject

    /** The "metadata" object as the project's Gson hands it to the parsers. */
    private fun metadataOf(data: String): Map<String, Any> =
        gson.fromJson(json(data).get("metadata"), object : TypeToken<MutableMap<String, Any>>() {}.type)

    private fun values(vararg pairs: Pair<String, Any?>) = ContentValues().apply {
        pairs.forEach { (key, value) ->
            when (value) {
                is String -> put(key, value)
                is Long -> put(key, value)
                is Int -> put(key, value)
                else -> putNull(key)
            }
        }
    }

    @Test
    fun smsEntryIsReadBackAsTheWrmMessageEntityAndAsTheSameMessage() {
        val sms = SmsResource(values("_id" to 7L, "thread_id" to 3L, "address" to "+100", "body" to "hi",
            "date" to 86_400_000L, "date_sent" to 0L, "type" to 1, "read" to 1))
        val uploaded = MessageMapper.toMessageEntry(sms).toJsonString()

        val entity = gson.fromJson(uploaded, WrmMessageEntity::class.java)
        assertEquals("7", entity.id)
        assertEquals("3", entity.threadId)
        assertEquals("0", entity.sourceId)
        assertEquals("1970-01-02T00:00:00.000000Z", entity.dateReceived)
        assertEquals(MessageStatus.READ, entity.state)
        assertEquals(MessageDirection.INCOMING, entity.type)

        val restored = MessageMapper.toMessageResource(metadataOf(uploaded))
        assertEquals(listOf("+100", "hi", 86_400_000L, 3L, 1), listOf(restored.address, restored.body, restored.date, restored.threadId, restored.type))
    }

    @Test
    fun smsTypesGiveTheStateAndDirection() {
        fun uploaded(type: Int, read: Int) = json(MessageMapper.toMessageEntry(SmsResource(values("_id" to 1L, "type" to type, "read" to read))).toJsonString())
        // sent, draft, failed, queued and an unread inbox message
        val states = listOf(2 to 0, 3 to 0, 5 to 0, 6 to 0, 1 to 0).map { (type, read) -> uploaded(type, read).let { it["state"].asInt to it["type"].asInt } }
        assertEquals(listOf(2 to 1, 0 to 1, 5 to 1, 1 to 1, 3 to 0), states)
    }

    @Test
    fun threadEntryKeepsItsRecipientsThroughTheRoundTrip() {
        val thread = app.messages.threads.MessageThreadResource(values("thread_id" to 4L, "date" to 5_000L, "msg_count" to 2), listOf("+1 22", "+333"))
        val uploaded = MessageMapper.toThreadEntry(thread).toJsonString()
        assertEquals("4", json(uploaded)["id"].asString)
        val restored = MessageMapper.toThreadResource(metadataOf(uploaded))
        assertEquals(listOf("+122", "+333"), restored.recipients)
        assertEquals(4L, restored.id)
    }

    @Test
    fun contactEntryNamesTheAccountAndIsReadBackWithItsRows() {
        val contact = ContactResource(
            values(RawContacts._ID to 9L, RawContacts.VERSION to 2L, RawContacts.ACCOUNT_NAME to "me@x", RawContacts.ACCOUNT_TYPE to "com.x"),
            listOf(
                values(Data.MIMETYPE to StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME to "Ann Lee", StructuredName.GIVEN_NAME to "Ann"),
                values(Data.MIMETYPE to Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to "+4455", Phone.TYPE to Phone.TYPE_MOBILE)
            ), 0L)
        val uploaded = contact.toJsonMetadata().toJsonString()

        val root = json(uploaded)
        assertEquals("Account {name=me@x, type=com.x}", root["sourceID"].asString)
        assertEquals("Ann Lee", root["displayName"].asString)
        assertEquals("2", root["modificationTag"].asString)
        assertEquals(1, root["metadata"].asJsonObject["data_count"].asInt)

        val restored = fromMetadata(metadataOf(uploaded), emptyList())
        assertEquals(listOf("+4455"), restored.phoneNumbers)
        assertEquals("Ann", restored.nameData?.getAsString(StructuredName.GIVEN_NAME))
        assertEquals("me@x" to "com.x", restored.accountName to restored.accountType)
        assertEquals(contact, restored)
    }

    @Test
    fun iosContactLabelsPickThePhoneTypeAndUnknownOnesFallBackToOther() {
        val restored = fromMetadata(mapOf("Platform" to "iOS", "FirstName" to "Bo",
            "PersonPhonesName" to listOf(mapOf("_\$!<Work>!\$_" to "1"), mapOf("pager" to "2"))), emptyList())
        val phones = restored.dataByMimeType.getValue(Phone.CONTENT_ITEM_TYPE).map { it.getAsString(Phone.NUMBER) to it.getAsInteger(Phone.TYPE) }
        assertEquals(listOf("1" to Phone.TYPE_WORK, "2" to Phone.TYPE_OTHER), phones)
        assertEquals("default" to "com.android.contacts.default", restored.accountName to restored.accountType)
    }

    @Test
    fun contactItemCarriesTheVCardLast() {
        val contact = ContactResource(values(RawContacts._ID to 1L, RawContacts.ACCOUNT_NAME to "me@x", RawContacts.ACCOUNT_TYPE to "com.x"),
            listOf(values(Data.MIMETYPE to StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME to "Ann", StructuredName.GIVEN_NAME to "Ann")), 0L)
        val item = contact.toAddedItem("US")
        assertEquals(listOf("com.x", "me@x"), item.parentPath)
        val vcard = (item.unstructuredData.last() as items.StringContent).data
        assertTrue(vcard, vcard.startsWith("BEGIN:VCARD") && vcard.contains("FN:Ann"))
    }

    @Test
    fun groupEntryIsReadBackAsTheSameGroup() {
        val group = GroupResource(values("_id" to 5L, "title" to "Family", "version" to 3L, "account_name" to "a", "account_type" to "t"))
        val uploaded = toSerializedGroup(group).toJsonString()
        assertEquals("Family", json(uploaded)["displayName"].asString)
        val restored = fromMetadata(metadataOf(uploaded))
        assertEquals("Family", restored.title)
        assertEquals(group, restored)
    }

    @Test
    fun eventEntryIsReadBackWithItsAttendeesAndReminders() {
        val event = EventResource(
            values("_id" to 11L, CalendarContract.Events.CALENDAR_ID to 2L, CalendarContract.Events.TITLE to "Lunch",
                CalendarContract.Events.DTSTART to 1_000L, CalendarContract.Calendars.ACCOUNT_NAME to "me", CalendarContract.Calendars.ACCOUNT_TYPE to "t"),
            setOf(AttendeeValues(values(CalendarContract.Attendees.ATTENDEE_NAME to "Bo", CalendarContract.Attendees.ATTENDEE_EMAIL to "bo@x"))),
            setOf(EventRecord(values(CalendarContract.Reminders.MINUTES to 15, CalendarContract.Reminders.METHOD to 1))))
        val uploaded = toEventResourceRecord(event).toJsonString()

        val root = json(uploaded)
        assertEquals(listOf("11", "Lunch", "2", event.version.toString(), "Account {name=me, type=t}"),
            listOf("id", "displayName", "calendarID", "modificationTag", "sourceID").map { root[it].asString })

        val restored = parseEvent(metadataOf(uploaded))
        assertEquals(event.version, restored.version)
        assertEquals("Bo", restored.attendees.single().values.getAsString(CalendarContract.Attendees.ATTENDEE_NAME))
        assertEquals(listOf("t", "me", "2"), toEventResourceItem(event).parentPath)
    }

    @Test
    fun mediaEntrySplitsThePathAtItsRootAndChunksLargeFiles() {
        val dir = java.nio.file.Files.createTempDirectory("root").toFile()
        val file = java.io.File(dir, "DCIM/a.jpg").apply { parentFile!!.mkdirs(); writeText("abc") }
        val root = MediaRoot(dir, true)
        fun item(size: Long) = MediaStoreItem(values(MediaStore.MediaColumns.DATA to file.path,
            MediaStore.MediaColumns.SIZE to size, MediaStore.MediaColumns.DATE_MODIFIED to 1_700_000_000L,
            MediaStore.MediaColumns.MIME_TYPE to "image/png"), MediaKind.PHOTOS, root, Uri.EMPTY)

        val small = json(MediaResourceMapper.toCloudEntry(item(10)).toJsonString())
        assertEquals(dir.path, small["sourceID"].asString)
        assertEquals("/DCIM/a.jpg", small["metadata"].asJsonObject["android_specific"].asJsonObject["path"].asString)
        assertEquals("2023-11-14T22:13:20.000000Z", small["modificationTime"].asString)
        assertEquals("900150983cd24fb0d6963f7d28e17f72", small["content"].asJsonObject["hash"].asString)
        assertEquals(1, small["kind"].asInt)
        assertFalse(small["hasChunks"].asBoolean)
        assertTrue(json(MediaResourceMapper.toCloudEntry(item(4_194_305)).toJsonString())["hasChunks"].asBoolean)
        assertEquals(listOf("true", dir.path, "DCIM"), MediaResourceMapper.toTransferItem(item(10)).parentPath)
    }
}
