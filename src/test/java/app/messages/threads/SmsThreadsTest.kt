package app.messages.threads

import android.app.Application
import android.content.ContentValues
import android.provider.Telephony.Sms
import app.database.cursor.collectToList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class SmsThreadsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val resolver = context.contentResolver

    @Before
    fun providers() {
        DeviceProviders.install(context)
    }

    /** A message as a backup holds it: with the ids and thread columns of the phone it came from. */
    private fun message(address: String, body: String, date: Long, vararg extra: Pair<String, String>) = SmsResource(ContentValues().apply {
        put(Sms._ID, 900 + date)
        put(Sms.THREAD_ID, 77)
        put(Sms.ADDRESS, address)
        put(Sms.BODY, body)
        put(Sms.DATE, date)
        put(Sms.DATE_SENT, date - 5)
        put(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX)
        put(Sms.READ, 1)
        extra.forEach { (key, value) -> put(key, value) }
    })

    @Test
    fun messagesAreRestoredAndOnesWithColumnsThePhoneLacksGoInWithTheMessageColumnsOnly() {
        // Written by a newer phone: a column this one doesn't know fails the first pass.
        val messages = listOf(
            message("+15550100", "Hi", 1_700_000_000_000, "rcs_state" to "1"),
            message("+15550100", "How are you?", 1_700_000_060_000),
        )

        val result = SmsLoader.restoreMessages(resolver, messages)

        assertEquals(2, result.savedResources.size)
        assertTrue(result.failedResources.isEmpty())
        assertEquals(2, result.batchCount)
        val onDevice = SmsLoader.openIterator(context).collectToList()
        // Matched by address and dates, as a restore that skips duplicates matches them.
        assertEquals(messages.toSet(), onDevice.toSet())
        assertEquals(setOf("Hi", "How are you?"), onDevice.map { it.body }.toSet())
        assertTrue(SmsLoader.existsOnDevice(context, onDevice[0].id))
        assertFalse(SmsLoader.existsOnDevice(context, 900L))
    }

    @Test
    fun threadsAreListedWithTheirNewestMessageAndRecipient() {
        SmsLoader.restoreMessages(resolver, listOf(
            message("+15550100", "Hi", 1_700_000_000_000),
            message("+15550100", "See you", 1_700_000_060_000),
            message("+15550199", "Your code is 1234", 1_700_000_030_000),
        ))

        val threads = ThreadRetriever.openIterator(context).collectToList()

        assertEquals(listOf("See you", "Your code is 1234"), threads.map { it.snippet })
        assertEquals(listOf(listOf("+15550100"), listOf("+15550199")), threads.map { it.recipients })
        assertEquals(listOf(1_700_000_060_000, 1_700_000_030_000), threads.map { it.date })
        assertTrue(ThreadRetriever.existsOnDevice(context, threads[0].id))
        assertFalse(ThreadRetriever.existsOnDevice(context, threads.maxOf { it.id } + 1))
    }
}
