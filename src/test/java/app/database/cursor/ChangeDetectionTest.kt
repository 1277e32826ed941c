package app.database.cursor

import android.app.Application
import android.content.ContentValues
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import app.contacts2.ContactResource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.TimeZone

/** The helpers that decide whether a device row changed since it was backed up, or is already on the device. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChangeDetectionTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun values(vararg pairs: Pair<String, Any?>) = ContentValues().apply {
        pairs.forEach { (key, value) ->
            when (value) {
                null -> putNull(key)
                is Int -> put(key, value)
                is Long -> put(key, value)
                else -> put(key, value.toString())
            }
        }
    }

    @Test
    fun rowsAreComparedOnTheGivenKeysByTheirTextWhateverElseDiffers() {
        val device = values("number" to 5550100L, "type" to 2, "label" to null, "data_version" to 7)
        val backup = values("number" to "5550100", "type" to "2", "data_version" to 1)
        val keys = listOf("number", "type", "label")

        assertTrue(device.sameValuesFor(backup, keys))
        assertEquals(device.hashForKeys(keys), backup.hashForKeys(keys))
        assertFalse(device.sameValuesFor(backup, keys + "data_version"))
        assertNotEquals(device.hashForKeys(keys + "data_version"), backup.hashForKeys(keys + "data_version"))
        // Values hash by what they are, not how they were put: an Int and a Long of 2 count alike.
        assertEquals(hash(mapOf("a" to 2, "b" to "x")), hash(mapOf("b" to "x", "a" to 2L)))
    }

    @Test
    fun groupedRowsMatchAndHashAlikeInAnyOrder() {
        val keys = mapOf("phone" to setOf("number"), "email" to setOf("address"))
        val one = mapOf("phone" to listOf(values("number" to "1"), values("number" to "2")), "email" to listOf(values("address" to "a@x")))
        val other = mapOf("email" to listOf(values("address" to "a@x")), "phone" to listOf(values("number" to "2"), values("number" to "1")))

        assertTrue(one.matchesRowsByKeys(other, keys))
        assertEquals(one.hashGroupedRows(keys), other.hashGroupedRows(keys))
        assertFalse(one.matchesRowsByKeys(other + ("phone" to listOf(values("number" to "1"))), keys))
        assertFalse(one.matchesRowsByKeys(other + ("phone" to listOf(values("number" to "1"), values("number" to "3"))), keys))
        try {
            one.matchesRowsByKeys(other, mapOf("phone" to setOf("number")))
            throw AssertionError("a table without keys was compared")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun aContactOnTheDeviceIsFoundAmongBackedUpOnesWhateverItsRowOrderAndIds() {
        fun contact(id: Long, version: Long, vararg numbers: String) = ContactResource(
            values(RawContacts._ID to id, RawContacts.VERSION to version, RawContacts.ACCOUNT_NAME to "a", RawContacts.ACCOUNT_TYPE to "t"),
            listOf(values(Data._ID to id * 10, Data.MIMETYPE to StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME to "Ann")) +
                numbers.mapIndexed { i, number -> values(Data._ID to id * 10 + i + 1, Data.MIMETYPE to Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to number) },
            0,
        )
        val onDevice = contact(4, 9, "100", "200")
        val backedUp = listOf(contact(71, 2, "200", "100"), contact(72, 2, "100", "300"))

        // What a restore that skips duplicates keeps.
        assertEquals(listOf(backedUp[1]), backedUp.toSet().minus(listOf(onDevice)).toList())
    }

    @Test
    fun timestampsInSecondsMillisecondsOrMicrosecondsAllGiveMilliseconds() {
        val millis = 1_700_000_000_123L
        fun normalized(time: Long) = normalizeTimestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC")), time).timeInMillis

        assertEquals(millis, normalized(millis))
        assertEquals(1_700_000_000_000L, normalized(1_700_000_000L))
        assertEquals(millis, normalized(millis * 1000))
    }

    @Test
    fun namesAlreadyTakenGetTheNextFreeNumber() {
        assertEquals("Work", uniqueName("Work", setOf("Home")))
        assertEquals("Work - 2", uniqueName("Work", setOf("Work")))
        assertEquals("Work - 4", uniqueName("Work - 2", setOf("Work - 2", "Work - 3")))

        val archive = folder.newFile("backup.tar.gz")
        folder.newFile("backup - 2.tar.gz")
        assertEquals("backup - 3.tar.gz", uniqueFile(archive).name)
        assertEquals("photo.jpg", uniqueFile(folder.root.resolve("photo.jpg")).name)
    }
}
