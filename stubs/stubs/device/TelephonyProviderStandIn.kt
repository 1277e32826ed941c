// Stand-in for the phone's Telephony SMS provider (authority sms) and its MMS-SMS conversations provider (authority
// mms-sms), which Robolectric lacks. Messages, threads and canonical addresses are kept in SQLite
// (files/device-providers/telephony.db) with the columns of the platform's sms table, so a message with any other
// column is refused as on a phone, and a batch is not applied as one transaction. As there, a message inserted
// without a thread_id is filed under the thread of its address (made when new), and each thread keeps its date,
// message count, snippet and read flag up to date. MMS bodies (pdu, part) are not stood in for: the app reads only
// SMS and the conversation lists.
//
// URIs: sms[/#], sms/{inbox,sent,draft,outbox,failed,queued}[/#], sms/conversations[/#],
// mms-sms/conversations[/#] (the newest message of each thread; with ?simple=true the threads themselves),
// mms-sms/canonical-address/#, mms-sms/canonical-addresses, mms-sms/threadID?recipient=...
package stubs.device

import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Telephony
import android.telephony.PhoneNumberUtils

class TelephonyProviderStandIn : SqliteStandInProvider("telephony.db") {

    private companion object {
        const val SMS = 1
        const val SMS_ID = 2
        const val SMS_BOX = 3
        const val SMS_BOX_ID = 4
        const val SMS_CONVERSATIONS = 5
        const val SMS_CONVERSATIONS_ID = 6
        const val CONVERSATIONS = 7
        const val CONVERSATIONS_ID = 8
        const val CANONICAL_ADDRESS_ID = 9
        const val CANONICAL_ADDRESSES = 10
        const val THREAD_ID = 11

        /** Message type of each box URI. */
        val boxes = mapOf("inbox" to 1, "sent" to 2, "draft" to 3, "outbox" to 4, "failed" to 5, "queued" to 6)

        val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("sms", null, SMS)
            addURI("sms", "#", SMS_ID)
            boxes.keys.forEach {
                addURI("sms", it, SMS_BOX)
                addURI("sms", "$it/#", SMS_BOX_ID)
            }
            addURI("sms", "conversations", SMS_CONVERSATIONS)
            addURI("sms", "conversations/#", SMS_CONVERSATIONS_ID)
            addURI("mms-sms", "conversations", CONVERSATIONS)
            addURI("mms-sms", "conversations/#", CONVERSATIONS_ID)
            addURI("mms-sms", "canonical-address/#", CANONICAL_ADDRESS_ID)
            addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES)
            addURI("mms-sms", "threadID", THREAD_ID)
        }

        val smsColumns = listOf("thread_id", "address", "person", "date", "date_sent", "protocol", "read", "status",
            "type", "reply_path_present", "subject", "body", "service_center", "locked", "sub_id", "error_code",
            "creator", "seen")
    }

    /** The phone's SMS provider applies a batch one operation after another, with no transaction around it. */
    override val atomicBatches = false

    override val schema = listOf(
        "CREATE TABLE IF NOT EXISTS sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, " +
            "person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, " +
            "status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT, " +
            "service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0, " +
            "creator TEXT, seen INTEGER DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0, " +
            "message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0, " +
            "read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, " +
            "has_attachment INTEGER DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
        // The newest message of each thread, as content://mms-sms/conversations lists them.
        "CREATE VIEW IF NOT EXISTS view_conversations AS SELECT s._id AS _id, " +
            smsColumns.joinToString("") { "s.$it AS $it, " } + "'sms' AS transport_type FROM sms s " +
            "WHERE s._id = (SELECT s2._id FROM sms s2 WHERE s2.thread_id = s.thread_id ORDER BY s2.date DESC, " +
            "s2._id DESC LIMIT 1)",
        // content://sms/conversations: thread, message count and the newest body as snippet.
        "CREATE VIEW IF NOT EXISTS view_sms_conversations AS SELECT s.thread_id AS thread_id, " +
            "(SELECT COUNT(*) FROM sms c WHERE c.thread_id = s.thread_id) AS msg_count, s.body AS snippet " +
            "FROM view_conversations s",
    )

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val last = uri.lastPathSegment.orEmpty()
        return when (matcher.match(uri)) {
            SMS -> select(uri, "sms", projection, null, emptyList(), selection, selectionArgs, sortOrder, "date DESC")
            SMS_ID -> select(uri, "sms", projection, "_id = ?", listOf(last), selection, selectionArgs, sortOrder)
            SMS_BOX -> select(uri, "sms", projection, "type = ${boxes.getValue(last)}", emptyList(), selection,
                selectionArgs, sortOrder, "date DESC")
            SMS_BOX_ID -> select(uri, "sms", projection, "type = ${boxes.getValue(uri.pathSegments[0])} AND _id = ?",
                listOf(last), selection, selectionArgs, sortOrder)
            SMS_CONVERSATIONS -> select(uri, "view_sms_conversations", projection, null, emptyList(), selection,
                selectionArgs, sortOrder)
            SMS_CONVERSATIONS_ID, CONVERSATIONS_ID -> select(uri, "sms", projection, "thread_id = ?", listOf(last),
                selection, selectionArgs, sortOrder, "date ASC")
            CONVERSATIONS -> if (uri.getBooleanQueryParameter("simple", false)) {
                select(uri, "threads", projection, null, emptyList(), selection, selectionArgs, sortOrder, "date DESC")
            } else {
                select(uri, "view_conversations", projection, null, emptyList(), selection, selectionArgs, sortOrder,
                    "date DESC")
            }
            // The phone answers this one with the address alone, whatever the projection.
            CANONICAL_ADDRESS_ID -> select(uri, "canonical_addresses", arrayOf("address"), "_id = ?", listOf(last),
                null, null, null)
            CANONICAL_ADDRESSES -> select(uri, "canonical_addresses", projection, null, emptyList(), selection,
                selectionArgs, sortOrder)
            THREAD_ID -> {
                val recipients = uri.getQueryParameters("recipient")
                require(recipients.isNotEmpty()) { "No recipient in $uri" }
                MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(inTransaction { threadFor(recipients) })) }
            }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        SMS, SMS_BOX, SMS_CONVERSATIONS_ID, CONVERSATIONS_ID -> "vnd.android.cursor.dir/sms"
        SMS_ID, SMS_BOX_ID -> "vnd.android.cursor.item/sms"
        SMS_CONVERSATIONS, CONVERSATIONS -> "vnd.android-dir/mms-sms"
        else -> null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val match = matcher.match(uri)
        require(match == SMS || match == SMS_BOX) { "Cannot insert into $uri" }
        val row = values.copy()
        if (match == SMS_BOX) row.put("type", boxes.getValue(uri.lastPathSegment.orEmpty()))
        else if (row.getAsInteger("type") == null) row.put("type", Telephony.Sms.MESSAGE_TYPE_INBOX)
        if (row.getAsLong("date") == null) row.put("date", System.currentTimeMillis())
        if (!row.containsKey("creator")) row.put("creator", requireContext().packageName)
        val id = inTransaction {
            val address = row.getAsString("address")
            if ((row.getAsLong("thread_id") ?: 0L) <= 0L && !address.isNullOrEmpty()) {
                row.put("thread_id", threadFor(listOf(address)))
            }
            db.insertOrThrow("sms", null, row).also { refreshThreads(listOfNotNull(row.getAsLong("thread_id"))) }
        }
        val inserted = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id)
        notifyMessages(uri, inserted)
        return inserted
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val count = inTransaction {
            val ids = idsOf("sms", smsWhere(uri), emptyList(), selection, selectionArgs)
            if (ids.isNotEmpty() && values != null && values.size() > 0) {
                val before = threadsOf(ids)
                db.update("sms", values, inList("_id", ids), null)
                refreshThreads(before + threadsOf(ids))
            }
            ids.size
        }
        if (count > 0) notifyMessages(uri)
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val count = inTransaction {
            val ids = idsOf("sms", smsWhere(uri), emptyList(), selection, selectionArgs)
            if (ids.isNotEmpty()) {
                val threads = threadsOf(ids)
                db.delete("sms", inList("_id", ids), null)
                refreshThreads(threads)
            }
            ids.size
        }
        if (count > 0) notifyMessages(uri)
        return count
    }

    /** The rows of the sms table that a message URI names. */
    private fun smsWhere(uri: Uri): String? {
        val last = uri.lastPathSegment.orEmpty()
        return when (matcher.match(uri)) {
            SMS -> null
            SMS_ID -> "_id = ${last.toLong()}"
            SMS_BOX -> "type = ${boxes.getValue(last)}"
            SMS_BOX_ID -> "type = ${boxes.getValue(uri.pathSegments[0])} AND _id = ${last.toLong()}"
            SMS_CONVERSATIONS_ID, CONVERSATIONS_ID -> "thread_id = ${last.toLong()}"
            else -> throw IllegalArgumentException("Cannot change $uri")
        }
    }

    private fun threadsOf(ids: List<Long>): List<Long> =
        queryLongs("SELECT DISTINCT thread_id FROM sms WHERE ${inList("_id", ids)}")

    /** The thread of exactly these recipients, made (with their canonical addresses) when there is none. */
    private fun threadFor(recipients: List<String>): Long {
        val recipientIds = recipients.map(::canonicalAddressId).toSortedSet().joinToString(" ")
        queryLongs("SELECT _id FROM threads WHERE recipient_ids = ?", recipientIds).firstOrNull()?.let { return it }
        return db.insertOrThrow("threads", null, ContentValues().apply {
            put("recipient_ids", recipientIds)
            put("date", System.currentTimeMillis())
        })
    }

    /** Phone numbers that the phone counts as the same number share one canonical address; others match exactly. */
    private fun canonicalAddressId(address: String): Long {
        val isPhone = PhoneNumberUtils.isWellFormedSmsAddress(address)
        db.rawQuery("SELECT _id, address FROM canonical_addresses", null).use {
            while (it.moveToNext()) {
                val known = it.getString(1) ?: continue
                val same = if (isPhone) PhoneNumberUtils.compare(known, address) else known.equals(address, ignoreCase = true)
                if (same) return it.getLong(0)
            }
        }
        return db.insertOrThrow("canonical_addresses", null, ContentValues().apply { put("address", address) })
    }

    /** Brings the threads' date, count, snippet and read flag up to date; a thread left without messages goes. */
    private fun refreshThreads(threadIds: Collection<Long>) {
        val ids = threadIds.distinct()
        if (ids.isEmpty()) return
        db.execSQL("UPDATE threads SET " +
            "message_count = (SELECT COUNT(*) FROM sms WHERE sms.thread_id = threads._id), " +
            "date = COALESCE((SELECT MAX(date) FROM sms WHERE sms.thread_id = threads._id), date), " +
            "snippet = (SELECT body FROM sms WHERE sms.thread_id = threads._id ORDER BY date DESC, _id DESC LIMIT 1), " +
            "read = NOT EXISTS (SELECT 1 FROM sms WHERE sms.thread_id = threads._id AND read = 0) " +
            "WHERE ${inList("_id", ids)}")
        db.delete("threads", "${inList("_id", ids)} AND message_count = 0", null)
    }

    private fun notifyMessages(vararg uris: Uri) =
        notifyChange(*uris, Telephony.Sms.CONTENT_URI, Telephony.MmsSms.CONTENT_URI, Telephony.Threads.CONTENT_URI)
}
