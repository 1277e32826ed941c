/*
 * Presents a ContentValues row as an Identifiable message thread, falling back between columns for
 * recipients and snippet.
 */
package app.messages.threads

import android.content.ContentValues
import app.database.cursor.Identifiable
import app.database.cursor.getFirstPositiveLong
import app.database.cursor.valueCount

class MessageThreadResource(
    val contentValues: ContentValues,
    additionalRecipientNumbers: List<String>? = null
) : Identifiable<Long> {

    /**
     * A missing "thread_id" reads as 0.
     */
    override val id: Long by ContentValuesProperty(contentValues, "thread_id")

    /**
     * Counted once, at construction.
     */
    override val version: Long = contentValues.valueCount().toLong()

    /**
     * A supplied list wins even when empty; otherwise "address" gives a one-item list, or null.
     */
    val recipients: List<String>? = additionalRecipientNumbers
        ?: contentValues.getAsString("address")?.let { listOf(it) }

    val date: Long = contentValues.getFirstPositiveLong(
        "date", "date_sent"
    )

    val snippet: String? = contentValues.getAsString("snippet")
        ?: contentValues.getAsString("body")

    override fun toString(): String = "Message thread resource $id (hash: $version)"
}
