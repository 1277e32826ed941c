/*
 * Reads and restores SMS messages through the Telephony SMS content provider. openIterator queries
 * every column and wraps the cursor so each row becomes an SmsResource; a null cursor is logged
 * and turned into an empty iterator instead of an error. restoreMessages inserts messages in
 * batches using each resource's extraValues, then retries only the failed ones with their
 * columnValues and merges both passes into one result. existsOnDevice and hasMessage check whether
 * a row with a given id is present.
 */
package app.messages.threads

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.Context
import android.provider.Telephony
import analysis.ResourceType
import app.database.cursor.CloseableIterator
import app.database.cursor.CursorIterator
import app.database.cursor.CursorSource
import app.database.cursor.ResourceSavingResult
import app.database.cursor.saveResourcesInBatches
import logging.Logger2
import com.ralrorel.mobile.providers.util.ResourceRetrievalException
import java.util.NoSuchElementException

object SmsLoader : CursorSource<Long, SmsResource>() {
    private val type = ResourceType.MESSAGE
    private val ID_PROJECTION = arrayOf(Telephony.Sms._ID)

    override fun createSaveAction() = type

    override fun existsOnDevice(context: Context, item: Any): Boolean {
        // A non-numeric item makes this cast throw rather than return false.
        val id = (item as Number).toLong()
        return hasMessage(context, id)
    }

    override fun openIterator(context: Context): CloseableIterator<SmsResource> {
        return try {
            val cursor = context.contentResolver.query(Telephony.Sms.CONTENT_URI, null, null, null, null)
            // A null cursor raises ResourceRetrievalException, which the catch below turns into an
            // empty iterator; only that exception type is caught, so anything else thrown by query
            // reaches the caller.
            cursor?.let { CursorIterator(it, ::SmsResource) }
                    ?: throw ResourceRetrievalException("The cursor returned when loading the messages was null")
        } catch (e: ResourceRetrievalException) {
            Logger2.error("Messages retrieving failed: $e")
            EmptySmsCursor()
        }
    }

    fun restoreMessages(resolver: ContentResolver, messages: Collection<SmsResource>): ResourceSavingResult<SmsResource> {
        val authority = Telephony.Sms.CONTENT_URI.authority
        // The non-null assertion on authority assumes the SMS content URI always has one; the same
        // value is reused for the retry pass.
        val defaultRestore = saveResourcesInBatches(resolver, authority!!, Telephony.Sms.CONTENT_URI, messages, {
            ContentProviderOperation.newInsert(Telephony.Sms.CONTENT_URI).withYieldAllowed(true)
                    .withValues(it.extraValues)
                    .build()
        }, null)

        // Worked case: 10 messages, 3 fail in the first pass, 2 of those succeed on retry; the
        // result holds 7 + 2 saved, the summed batch counts, 1 failed message and only the retry's
        // exceptions, while the first pass's exceptions are only logged.
        return if (defaultRestore.failedResources.isNotEmpty()) {
            Logger2.info("First sms restoring fail: ${defaultRestore.exceptions}. Try restore ${defaultRestore.failedResources.size} items with default values only")
            val secondRestore = saveResourcesInBatches(resolver, authority, Telephony.Sms.CONTENT_URI, defaultRestore.failedResources, {
                ContentProviderOperation.newInsert(Telephony.Sms.CONTENT_URI).withYieldAllowed(true)
                        .withValues(it.columnValues)
                        .build()
            }, null)
            ResourceSavingResult(
                defaultRestore.savedResources + secondRestore.savedResources,
                defaultRestore.batchCount + secondRestore.batchCount,
                secondRestore.failedResources,
                secondRestore.exceptions)
        } else {
            defaultRestore
        }
    }

    fun hasMessage(context: Context, id: Long): Boolean {
        // Only the _ID column is requested and the filter matches that id; a null cursor counts as
        // not found, and use closes the cursor after counting.
        val cursor = context.contentResolver.query(Telephony.Sms.CONTENT_URI, ID_PROJECTION,
                "${Telephony.Sms._ID} = '$id'", null, null)
        return cursor?.use { it.count != 0 } ?: false
    }

    /**
     * Iterator with no rows, returned when loading fails; close has nothing to release because no
     * cursor is held.
     */
    class EmptySmsCursor : CloseableIterator<SmsResource> {
        override val count: Int
            get() = 0

        override fun hasNext(): Boolean = false
        override fun next(): SmsResource = throw NoSuchElementException()
        fun remove(): Nothing = throw UnsupportedOperationException("Operation is not supported for read-only collection")
        override fun close() = Unit
    }
}
