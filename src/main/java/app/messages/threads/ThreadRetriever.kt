/*
 * Retrieves message threads from the telephony provider through fallback query strategies kept in
 * a shared list that is accessed under synchronization. openIterator runs the first remaining
 * strategy; if its query throws, it removes that strategy for good and recurses. existsOnDevice
 * checks one thread id with whichever strategy is now first, and Presence records per strategy
 * which column pair that check uses. The SMS strategy reads message rows newest first, and
 * ThreadCursorIterator keeps one row per thread id.
 */
package app.messages.threads

import android.content.ContentResolver
import android.content.Context
import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.provider.Telephony
import analysis.ResourceType
import app.database.cursor.CloseableIterator
import app.database.cursor.CursorIterator
import app.database.cursor.CursorSource
import app.database.cursor.readRow
import logging.Logger2

object ThreadRetriever : CursorSource<Long, MessageThreadResource>() {

    /**
     * Each constant pairs a query that lists all threads with a check for one thread id. The check
     * targets the same URI as the query, except for SMS: its listing reads the SMS table, but its
     * check uses the conversations URI.
     */
    enum class RetrievalMethod(
        val query: (ContentResolver) -> CloseableIterator<MessageThreadResource>,
        val hasPresentResource: (ContentResolver, Long) -> Boolean
    ) {
        DIRECT(
            query = { resolver ->
                queryThreadsWithProjection(resolver, Telephony.Threads.CONTENT_URI, null)
            },
            hasPresentResource = { resolver, id ->
                Presence.checkPresence(DIRECT, resolver, Telephony.Threads.CONTENT_URI, id)
            }
        ),
        SIMPLE_THREADS(
            query = { loadThreadsSimpleView(it) },
            hasPresentResource = { resolver, id ->
                Presence.checkPresence(SIMPLE_THREADS, resolver, simpleThreadsUri, id)
            }
        ),
        THREADS_PROJECTION(
            query = { resolver ->
                queryThreadsWithProjection(resolver, Telephony.Threads.CONTENT_URI, messageProjection)
            },
            hasPresentResource = { resolver, id ->
                Presence.checkPresence(THREADS_PROJECTION, resolver, Telephony.Threads.CONTENT_URI, id)
            }
        ),
        SMS(
            query = { querySmsUriForThreads(it) },
            hasPresentResource = { resolver, id ->
                Presence.checkPresence(SMS, resolver, Telephony.Sms.Conversations.CONTENT_URI, id)
            }
        );

        object Presence {

            /**
             * Read in pairs at the same index: index 0 projects and selects thread_id, and index 1
             * uses _id.
             */
            private val projections = arrayOf("thread_id", "_id")
            private val selections = arrayOf("thread_id", "_id")

            // Index of the projection/selection variant currently used by each method
            private var indexes: MutableMap<RetrievalMethod, Int> = LinkedHashMap()

            fun hasThreadWithColumn(resolver: ContentResolver, threadsUri: Uri, column: String, selection: String, id: Long): Boolean {
                var result = false
                // The id is embedded, quoted, in the selection. Any matching row means present,
                // and a null cursor leaves the result false.
                resolver.query(threadsUri, arrayOf(column), "$selection = '$id'", null, null)?.use {
                    result = it.count != 0
                }
                return result
            }

            // On failure, switches the method to the next column variant and retries
            fun checkPresence(method: RetrievalMethod, resolver: ContentResolver, threadsUri: Uri, id: Long): Boolean {
                // Example: if the query with thread_id throws, index becomes 1, is stored, and the
                // check retries with _id. If that also throws, index reaches 2 and false is
                // returned, while the stored index stays 1.
                var index = indexes.getOrPut(method) { 0 }
                return try {
                    hasThreadWithColumn(resolver, threadsUri, projections[index], selections[index], id)
                } catch (e: Exception) {
                    Logger2.logWarning("Thread retrieval method $method failed with (${projections[index]}, ${selections[index]}) and ex: $e")
                    if (++index < projections.size) {
                        Logger2.logDebug("Thread retrieval method ${method} trying with (${projections[index]}, ${selections[index]})")
                        indexes[method] = index
                        this.checkPresence(method, resolver, threadsUri, id)
                    } else {
                        Logger2.logWarning("Thread retrieval method has no other variants")
                        false
                    }
                }
            }

        }
    }

    /**
     * The order sets priority. Failed methods are removed, so the list only shrinks for the life
     * of the object.
     */
    private val retrievalMethods = mutableListOf(
        RetrievalMethod.DIRECT,
        RetrievalMethod.SIMPLE_THREADS,
        RetrievalMethod.THREADS_PROJECTION,
        RetrievalMethod.SMS
    )

    override fun createSaveAction(): ResourceType = ResourceType.MESSAGE_THREAD

    // Tries the retrieval methods in order, dropping each one that fails
    @Synchronized
    override fun openIterator(context: Context): CloseableIterator<MessageThreadResource> {
        val exception = mutableListOf<Exception>()
        // Once every method has been removed, callers get an empty iterator with count 0 instead
        // of an exception.
        if (retrievalMethods.isEmpty()) {
            Logger2.logWarning("None of the retrieval methods allowed to get the messages")
            return object : CloseableIterator<MessageThreadResource> {
                override val count: Int = 0

                override fun next(): Nothing = throw NoSuchElementException()

                override fun close() {}

                override fun hasNext(): Boolean = false
            }
        }
        var possible = retrievalMethods.first()
        // Only failures while opening are caught. Each failure removes one method, so there are at
        // most four attempts before the empty iterator.
        return try {
            possible.query(context.contentResolver)
        } catch (e: Exception) {
            exception.add(e)
            Logger2.logError(e, "Message thread retrieval method $possible failed")
            retrievalMethods.remove(possible)
            openIterator(context)
        }
    }

    @Synchronized
    override fun existsOnDevice(context: Context, id: Any): Boolean {
        // The id must be a Number and is converted to Long.
        return retrievalMethods.first().hasPresentResource(context.contentResolver, (id as Number).toLong())
    }

    private fun querySmsUriForThreads(contentResolver: ContentResolver): CloseableIterator<MessageThreadResource> {
        // The row count of the conversations URI is taken as the number of threads and becomes the
        // iterator's count. That cursor is closed at once.
        val threadIds = contentResolver.queryWithLogging(Telephony.Sms.Conversations.CONTENT_URI, arrayOf("thread_id"), true).use { it.count }
        val projection = threadProjection

        // Sorted by date DESC, so the first row met for each thread id is its newest message.
        // Empty bodies are allowed.
        contentResolver.queryThreads(Telephony.Sms.CONTENT_URI, projection, true, "date").let {
            val idPosition = it.getColumnIndexOrThrow("thread_id")
            val threadIterator = ThreadCursorIterator(threadIds, it, idPosition)
            return threadIterator
        }
    }

    // Yields the first message row of each thread id, skipping thread ids already seen
    class ThreadCursorIterator(override val count: Int, private val cursor: Cursor, private val columnIndex: Int) : CloseableIterator<MessageThreadResource> {

        /**
         * Thread ids already emitted; each lookup is a linear scan of the list.
         */
        private val threadIds = mutableListOf<Long>()
        private var currentThread: MessageThreadResource? = null

        /**
         * Prefetches the first thread. This relies on queryWithLogging leaving the cursor on its
         * first row, and an empty cursor is after the last row at once.
         */
        init {
            advance()
        }

        private fun advance() {
            currentThread = null
            // Example: rows with thread ids 5, 5, 7 yield the row for 5, skip the second 5, then
            // yield 7.
            while (cursor.isAfterLast.not()) {
                val id = cursor.getLong(columnIndex)
                if (threadIds.contains(id)) {
                    cursor.moveToNext()
                } else {
                    currentThread = MessageThreadResource(cursor.readRow())
                    cursor.moveToNext()
                    threadIds.add(id)
                    break
                }
            }
        }

        override fun close() = cursor.close()

        override fun next(): MessageThreadResource {
            // Returns the prefetched thread and prefetches the next, so hasNext only checks
            // whether one is pending.
            val currentThread = currentThread ?: throw NoSuchElementException()
            advance()
            return currentThread
        }

        override fun hasNext(): Boolean = currentThread != null
    }

    private fun queryThreadsWithProjection(contentResolver: ContentResolver, uri: Uri, projection: Array<String>? = null): CursorIterator<MessageThreadResource> {
        val cursor = contentResolver.queryWithLogging(uri, projection)
        // With a null projection all columns are read, and rows lacking thread_id get it copied
        // from _id.
        return CursorIterator(cursor) { row ->
            if (!row.containsKey("thread_id")) {
                row.put("thread_id", row.getAsLong("_id"))
            }
            MessageThreadResource(row)
        }
    }

    private fun loadThreadsSimpleView(resolver: ContentResolver): CursorIterator<MessageThreadResource> {
        val cursor = resolver.queryWithLogging(simpleThreadsUri, null)
        val threadView = CursorIterator(cursor) { row ->
            if (!row.containsKey("thread_id")) {
                row.put("thread_id", row.getAsLong("_id"))
            }
            // Resolves the space-separated recipient ids to their canonical addresses
            val participants = try {
                // Example: "3 8" queries canonical-address/3 and /8 and keeps column 0 of each
                // first row. Non-numeric or negative tokens are skipped, and any exception makes
                // participants null for this row.
                row.getAsString(Telephony.Threads.RECIPIENT_IDS).split(' ').mapNotNull { recipientId ->
                    val threadId = recipientId.toLongOrNull()?.takeIf { it >= 0 } ?: return@mapNotNull null
                    resolver.queryWithLogging(ContentUris.withAppendedId(canonicalAddressUri, threadId), null, true).use {
                        it.getString(0)
                    }
                }
            } catch (e: Exception) {
                Logger2.logError(e, "Couldn't retrieve the recipient numbers")
                null
            }
            MessageThreadResource(row, participants)
        }
        return threadView
    }

}
