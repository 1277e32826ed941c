/*
 * Wraps one SMS row held in a ContentValues map and exposes its columns as typed properties. Most
 * properties are delegated to small private ReadWriteProperty classes that look up their column on
 * every read, so they follow the map as it currently stands. version, date and dateSent are
 * computed once at construction instead. columnValues and extraValues return filtered copies of
 * the map, and equality rests on address and the two dates, not on id.
 */
package app.messages.threads

import android.content.ContentValues
import app.database.cursor.Identifiable
import app.database.cursor.getFirstPositiveLong
import app.database.cursor.valueCount
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SmsResource(val values: ContentValues) : Identifiable<Long> {

    companion object {
        private const val THREAD_KEY = "thread_id"

        private const val EXTERNAL_ID_KEY = "_id"
        private const val ADDRESS_KEY = "address"
        private const val SUBJECT_KEY = "subject"
        private const val BODY_KEY = "body"
        private const val DATE_KEY = "date"
        private const val DATE_SENT_KEY = "date_sent"
        private const val SENDER_ID_KEY = "person"
        private const val TYPE_KEY = "type"
        private const val READ_KEY = "read"
    }

    /**
     * Evaluated once at construction, so changes made to values afterwards do not change version.
     */
    override val version = values.valueCount().toLong()
    /**
     * Reads the _id column on each access and gives 0 when it is absent or cannot be converted to
     * a Long.
     */
    override val id: Long by IdProperty(values, EXTERNAL_ID_KEY)

    /**
     * Declared nullable, but the delegate turns a missing thread_id into 0L, so reads never yield
     * null.
     */
    val threadId: Long? by ThreadIdProperty(values, THREAD_KEY)
    val address: String? by AddressProperty(values, ADDRESS_KEY)
    val subject: String? by SubjectProperty(values, SUBJECT_KEY)
    val body: String? by BodyProperty(values, BODY_KEY)

    // Falls back to the other date column when the first one is missing
    val date = values.getFirstPositiveLong(DATE_KEY, DATE_SENT_KEY)
    /**
     * Same two columns as date, tried in the opposite order, so each falls back on the other.
     */
    val dateSent = values.getFirstPositiveLong(DATE_SENT_KEY, DATE_KEY)
    val senderId: String? by SenderIdProperty(values, SENDER_ID_KEY)
    val type: Int by TypeProperty(values, TYPE_KEY)
    val isRead: Boolean by ReadProperty(values, READ_KEY)

    val columnValues: ContentValues
        get() = ContentValues(values).apply {
            // The copy constructor gives a separate map, and trimming its key set to
            // messageColumns leaves the wrapped values untouched.
            keySet().retainAll(messageColumns)
        }

    val extraValues: ContentValues
        get() = ContentValues(values).apply {
            // Keeps every key except those in threadColumns, again on a fresh copy built at each
            // access.
            keySet().removeAll(threadColumns)
        }

    override fun toString(): String = "SMS resource $id (thread: $threadId, hash: $version)"

    /**
     * id and threadId are ignored, so two rows with different ids but the same address, date and
     * dateSent compare equal.
     */
    override fun equals(other: Any?): Boolean = this === other ||
            other is SmsResource &&
            address == other.address &&
            dateSent == other.dateSent &&
            date == other.date

    /**
     * Uses the same three fields as equals, so equal instances get equal hashes. date is mixed in
     * twice, first as the seed and then in the last step: the result is ((date*31 + address)*31 +
     * dateSent)*31 + date, using each field's hash.
     */
    override fun hashCode(): Int {
        var result = 0
        result += date.hashCode()
        result = 31 * result + address.hashCode()
        result = 31 * result + dateSent.hashCode()
        result = 31 * result + date.hashCode()
        return result
    }

    /**
     * setValue stores through a cast to Long, while getValue supplies a default when the column is
     * missing.
     */
    private class ThreadIdProperty(
        private val values: ContentValues,
        private val key: String
    ) : ReadWriteProperty<Any, Long?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Long? {
            return values.getAsLong(key) ?: 0L
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Long?) {
            values.put(key, value as Long)
        }
    }


    private class IdProperty(
        private val values: ContentValues,
        private val key: String
    ) : ReadWriteProperty<Any, Long> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Long {
            return values.getAsLong(key) ?: 0L
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) {
            values.put(key, value)
        }
    }


    private class AddressProperty(
        private val values: ContentValues,
        private val key: String
    ) : ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String? {
            // A missing or null address reads as an empty string, and the subject, body and sender
            // delegates below do the same.
            return values.getAsString(key) ?: ""
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) {
            values.put(key, value as String)
        }
    }


    private class SubjectProperty(
        private val values: ContentValues,
        private val key: String
    ) : ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String? {
            return values.getAsString(key) ?: ""
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) {
            values.put(key, value as String)
        }
    }


    private class BodyProperty(
        private val values: ContentValues,
        private val key: String
    ) : ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String? {
            return values.getAsString(key) ?: ""
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) {
            values.put(key, value as String)
        }
    }


    private class SenderIdProperty(
        private val values: ContentValues,
        private val key: String
    ) : ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String? {
            return values.getAsString(key) ?: ""
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) {
            values.put(key, value as String)
        }
    }


    private class TypeProperty(
        private val values: ContentValues,
        private val key: String
    ) : ReadWriteProperty<Any, Int> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Int {
            // A missing type column reads as 0.
            return values.getAsInteger(key) ?: 0
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) {
            values.put(key, value)
        }
    }


    private class ReadProperty(
        private val values: ContentValues,
        private val key: String
    ) : ReadWriteProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
            // A missing read column reads as false, so such a message counts as unread.
            return values.getAsBoolean(key) ?: false
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            values.put(key, value)
        }
    }
}
