/*
 * Provider URIs, fixed projections and a query helper for reading SMS threads through a
 * ContentResolver. queryWithLogging wraps query failures and null cursors in
 * ResourceRetrievalException. After its checks it returns the cursor already moved to its first
 * row.
 */
package app.messages.threads

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.Telephony
import com.ralrorel.mobile.providers.util.ResourceRetrievalException

val simpleThreadsUri: Uri = Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build()

/**
 * Appending an id to this URI addresses a single canonical address row.
 */
val canonicalAddressUri: Uri = Uri.withAppendedPath(Telephony.MmsSms.CONTENT_URI, "canonical-address")


val messageProjection: Array<String> = arrayOf(
    Telephony.Sms._ID,
    Telephony.Sms.ADDRESS,
    Telephony.Sms.BODY,
    Telephony.Sms.DATE,
    Telephony.Sms.DATE_SENT,
    Telephony.Sms.ERROR_CODE,
    Telephony.Sms.READ,
    Telephony.Sms.STATUS,
    Telephony.Sms.SUBJECT,
    Telephony.Sms.THREAD_ID,
    Telephony.Sms.TYPE
)
val threadProjection: Array<String> = arrayOf(
    "thread_id",
    Telephony.Sms.ADDRESS,
    Telephony.Sms.BODY,
    Telephony.Sms.DATE,
    Telephony.Sms.DATE_SENT
)

/**
 * Delegates unchanged to queryWithLogging, so the caller must choose the snippet check explicitly.
 */
fun ContentResolver.queryThreads(uri: Uri, projection: Array<String>?, allowEmptySnippets: Boolean, sortOrder: String?): Cursor {
    return queryWithLogging(uri, projection, allowEmptySnippets, sortOrder)
}

// Queries in descending sort order; unless allowed, rejects a result whose first row has neither snippet nor body
fun ContentResolver.queryWithLogging(uri: Uri, projection: Array<String>?, allowEmptySnippets: Boolean = false, sortOrder: String? = null): Cursor {
    // Lazy, so the text is only built when an exception message needs it.
    val description by lazy { "URI $uri with projection ${projection.contentToString()}, sorted by $sortOrder" }
    // A null sort order stays null and is passed on as is, while "date" becomes "date DESC".
    val order = sortOrder?.plus(" DESC")
    val cursor = try {
        query(uri, projection, null, null, order)
    } catch (e: Exception) {
        throw ResourceRetrievalException("Unable to query $description", e)
    } ?: throw ResourceRetrievalException("The cursor returned was null when querying $description")
    // moveToFirst runs first and its move is kept, so the returned cursor sits on row 0. An empty
    // cursor is never rejected, and a missing column counts as empty.
    val hasEmptySnippets = cursor.moveToFirst() && allowEmptySnippets.not() && run {
        val snippet = cursor.getColumnIndex("snippet").let { if (it >= 0) cursor.getString(it) else null }
        val body = cursor.getColumnIndex("body").let { if (it >= 0) cursor.getString(it) else null }
        (snippet.isNullOrEmpty() && body.isNullOrEmpty())
    }
    if (hasEmptySnippets) {
        cursor.close()
        throw ResourceRetrievalException("The cursor contains empty snippets and bodies")
    }
    return cursor
}
