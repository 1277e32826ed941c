/*
 * Wraps one row of ContentValues and exposes four typed columns through delegates that read from
 * and write to that same map, so a property write immediately changes the row. Each getter returns
 * zero when its key is absent or cannot be converted, never null.
 */
package app.attendee

import android.content.ContentValues
import app.database.cursor.hashForKeys
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class EventRecord(values: ContentValues) {

    var id: Long? by IdValueDelegate(values, "_id")
    var minutes: Long? by MinutesValueDelegate(values, "minutes")
    internal var method: Int? by MethodValueDelegate(values, "method")
    var eventId: Long? by EventIdValueDelegate(values, "event_id")

    /**
     * Computed only on first access, so later writes through the delegated properties do not
     * change it.
     */
    val position by lazy { values.hashForKeys(reminderKeys) }
    /**
     * The same object the constructor received, so setter writes show up in the caller's
     * ContentValues too.
     */
    val values = values
    /**
     * Copied once at construction, minus preservedColumns, so later setter writes never reach this
     * copy.
     */
    val extraValues =
        ContentValues(values)
            .apply { keySet().removeAll(preservedColumns) }

    private class IdValueDelegate(
        private val values: ContentValues,
        private val key: String
    ) : ReadWriteProperty<Any, Long?> {

        /**
         * getAsLong yields null for a missing or unconvertible value, which this turns into 0L.
         */
        override operator fun getValue(thisRef: Any, property: KProperty<*>): Long? {
            return values.getAsLong(key) ?: 0L
        }

        override operator fun setValue(
            thisRef: Any,
            property: KProperty<*>,
            value: Long?
        ) {
            // The cast needs a non-null value; assigning null throws.
            values.put(key, value as Long)
        }

    }

    private class MinutesValueDelegate(
        private val values: ContentValues,
        private val key: String
    ) : ReadWriteProperty<Any, Long?> {

        override operator fun getValue(thisRef: Any, property: KProperty<*>): Long? {
            // A missing minutes column reads as 0L.
            return values.getAsLong(key) ?: 0L
        }

        override operator fun setValue(
            thisRef: Any,
            property: KProperty<*>,
            value: Long?
        ) {
            values.put(key, value as Long)
        }

    }

    private class MethodValueDelegate(
        private val values: ContentValues,
        private val key: String
    ) : ReadWriteProperty<Any, Int?> {

        override operator fun getValue(thisRef: Any, property: KProperty<*>): Int? {
            // getAsInteger's null becomes 0.
            return values.getAsInteger(key) ?: 0
        }

        override operator fun setValue(
            thisRef: Any,
            property: KProperty<*>,
            value: Int?
        ) {
            // A null value fails this cast.
            values.put(key, value as Int)
        }

    }

    private class EventIdValueDelegate(
        private val values: ContentValues,
        private val key: String
    ) : ReadWriteProperty<Any, Long?> {

        override operator fun getValue(thisRef: Any, property: KProperty<*>): Long? {
            // A missing event_id reads as 0L.
            return values.getAsLong(key) ?: 0L
        }

        override operator fun setValue(
            thisRef: Any,
            property: KProperty<*>,
            value: Long?
        ) {
            values.put(key, value as Long)
        }

    }

}
