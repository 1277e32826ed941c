package app.contacts2

import android.app.Application
import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import app.backup.model2.RecipientsResolver
import app.database.cursor.collectToList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.device.DeviceProviders

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContactStoreTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val resolver = context.contentResolver
    private val photo = ByteArray(1234) { it.toByte() }

    @Before
    fun providers() {
        DeviceProviders.install(context)
    }

    /** Puts Ann on the device as a phone's contacts app would: a name, two phones, an e-mail and a photo. */
    private fun addAnn(): Long {
        val rows = listOf(
            StructuredName.CONTENT_ITEM_TYPE to mapOf(StructuredName.GIVEN_NAME to "Ann", StructuredName.FAMILY_NAME to "Lee"),
            Phone.CONTENT_ITEM_TYPE to mapOf(Phone.NUMBER to "+1 555 0100", Phone.TYPE to Phone.TYPE_MOBILE),
            Phone.CONTENT_ITEM_TYPE to mapOf(Phone.NUMBER to "+1 555 0101", Phone.TYPE to Phone.TYPE_WORK),
            Email.CONTENT_ITEM_TYPE to mapOf(Email.ADDRESS to "ann@example.com", Email.TYPE to Email.TYPE_HOME),
        )
        val operations = arrayListOf(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
            .withValue(RawContacts.ACCOUNT_NAME, "ann@example.com").withValue(RawContacts.ACCOUNT_TYPE, "com.example").build())
        rows.mapTo(operations) { (mimeType, columns) ->
            ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimeType).withValues(ContentValues().apply {
                    columns.forEach { (key, value) -> put(key, value.toString()) }
                }).build()
        }
        val uri = resolver.applyBatch(ContactsContract.AUTHORITY, operations)[0].uri!!
        ContactStore.openOutputStream(resolver, uri)!!.use { it.write(photo) }
        return ContentUris.parseId(uri)
    }

    @Test
    fun contactsAreReadWithTheirDataRowsAndPhoto() {
        val id = addAnn()

        val ann = ContactStore.loadActive(resolver, true).collectToList().single()
        assertEquals(id, ann.id)
        assertEquals("com.example", ann.accountType)
        assertEquals(listOf("+1 555 0100", "+1 555 0101"), ann.phoneNumbers)
        assertEquals("Ann", ann.nameData!!.getAsString(StructuredName.GIVEN_NAME))
        assertEquals("ann@example.com", ann.dataByMimeType.getValue(Email.CONTENT_ITEM_TYPE).single().getAsString(Email.ADDRESS))
        assertEquals(photo.size.toLong(), ann.photoSize)
        assertEquals(photo.toList(), resolver.openInputStream(ann.photoUri!!)!!.use { it.readBytes() }.toList())

        // The analysis lists ids and versions only, then loads the changed ones in full.
        val listed = ContactStore.loadAll(context).collectToList().single()
        assertEquals(ann.version, listed.version)
        assertEquals(ann, ContactStore.loadByIds(context, setOf(id)).collectToList().single())

        assertTrue(ContactStore.existsOnDevice(context, id))
        resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id), null, null)
        assertFalse(ContactStore.existsOnDevice(context, id))
        assertTrue(ContactStore.loadActive(resolver, false).collectToList().isEmpty())
    }

    @Test
    fun contactsAreWrittenBackInChunksOf250AndAFailedChunkSparesTheOthers() {
        addAnn()
        val ann = ContactStore.loadActive(resolver, true).collectToList().single()
        val broken = ContactResource(ContentValues().apply { put("no_such_column", 1) }, emptyList(), 0)

        val result = ContactStore.insertContacts(resolver, List(250) { ann } + broken)

        assertEquals(250, result.savedResources.size)
        assertEquals(listOf(broken), result.failedResources)
        assertEquals(1, result.exceptions.size)
        // Two chunks of raw contacts, then 250 x 4 data rows (the photo is written apart) in four chunks.
        assertEquals(6, result.batchCount)

        val onDevice = ContactStore.loadActive(resolver, false).collectToList()
        assertEquals(251, onDevice.size)
        // Every copy equals Ann, so a later restore finds them all present.
        assertEquals(setOf(ann), onDevice.toSet())
        assertEquals(250, onDevice.count { it.photoUri == null })

        val copy = result.savedResources.keys.first()
        ContactStore.openOutputStream(resolver, copy)!!.use { it.write(photo) }
        assertEquals(photo.size.toLong(), ContactStore.loadByIds(context, setOf(ContentUris.parseId(copy))).collectToList().single().photoSize)
    }

    @Test
    fun restoredContactsJoinTheirRestoredGroups() {
        addAnn()
        val ann = ContactStore.loadActive(resolver, false).collectToList().single()
        val group = GroupResource(ContentValues().apply {
            put("title", "Friends")
            put("account_name", "ann@example.com")
            put("account_type", "com.example")
        })

        val groupId = ContentUris.parseId(GroupStore.insertGroups(resolver, listOf(group)).single())
        val saved = ContactStore.insertContacts(resolver, listOf(ann.withGroupIds(listOf(groupId)))).savedResources.keys.single()

        assertEquals(listOf(groupId), ContactStore.loadByIds(context, setOf(ContentUris.parseId(saved))).collectToList().single().groupIds)
        assertEquals(listOf("Friends"), GroupStore.loadTitles(resolver).collectToList().map(GroupResource::title))
        assertTrue(GroupStore.existsOnDevice(context, groupId))
    }

    @Test
    fun messageRecipientsAreNamedFromThePhoneLookup() {
        val id = addAnn()
        val contactId = resolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id), arrayOf(RawContacts.CONTACT_ID),
            null, null, null)!!.use { it.moveToFirst(); it.getLong(0) }

        val one = RecipientsResolver.resolveRecipients(true, resolver, "5550100")
        assertEquals("Ann Lee", one.recipientsDisplayName)
        assertEquals("content://com.android.contacts/contacts/$contactId", one.photoThumbnailUri.toString())

        val two = RecipientsResolver.resolveRecipients(true, resolver, "+15550101 +15550199")
        assertEquals(RecipientsResolver.RecipientsStruct("Ann Lee +15550199", 2, null), two)

        val denied = RecipientsResolver.resolveRecipients(false, resolver, "+15550100")
        assertEquals("+15550100", denied.recipientsDisplayName)
        assertNull(denied.photoThumbnailUri)
    }
}
