/*
 * Holds one calendar event as a ContentValues row together with its attendee and reminder sets,
 * and reads typed columns from that row through small delegate classes that look up their key on
 * every access, so they follow the live map. The version combines a hash of the event keys with
 * the attendee hashes and the reminder positions, each sorted before being folded with factor 31,
 * so set iteration order cannot change it. Because version is lazy, it is fixed once it is first
 * read. withCalendarId returns a new resource over a copied row, while normalizedValues is built
 * once, at construction, from its own copy.
 */
package app.attendee

import android.content.ContentValues
import android.provider.CalendarContract
import app.database.cursor.hashForKeys
import app.database.cursor.NamedEntity
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Calendar event resource backed by [values], with its attendees and reminders.
 */
class EventResource(
        val values: ContentValues,
        val attendees: Set<AttendeeValues>,
        val reminders: Set<EventRecord>
):NamedEntity<Long>{
    /**
     * Local database ID
     */
    override val id: Long by IdDelegate(values, "_id")

    /**
     * A missing account name reads as an empty string rather than null, and the account type below
     * behaves the same way.
     */
    override val accountName: String? by AccountNameDelegate(values,CalendarContract.Calendars.ACCOUNT_NAME)

    /**
     * Hash of the event values, the attendees and the reminders.
     */
    override val version: Long by lazy {
        ((values.hashForKeys(eventFields) * 31 +
                attendees.map{it.hash}.sorted().fold(0) { acc, hash -> acc * 31 + hash }) * 31 +
                reminders.map{it.position}.sorted().fold(0) { acc, position -> acc * 31 + position }).toLong()
    }

    override val accountType: String? by AccountTypeDelegate(values,CalendarContract.Calendars.ACCOUNT_TYPE)

    /**
     * A missing original_id reads as 0, so callers cannot tell an absent value from a stored 0;
     * original_sync_id and dtstart behave the same way.
     */
    val originalId by OriginalIdDelegate(values, "original_id")

    val originalSyncId by OriginalSyncIdDelegate(values, "original_sync_id")

    /**
     * Start time of the event.
     */
    val dtstart by DtstartDelegate(values,"dtstart")

    val title by TitleDelegate(values, "title")

    val description by DescriptionDelegate(values, "description")

    /**
     * Create a new [EventResource] object with alternative calendar ID.
     * @param calendarId  calendar ID to be used for the new object
     */
    fun withCalendarId(calendarId: Long): EventResource{
        // Copying leaves this resource's row unchanged, and with it its properties and
        // normalizedValues; the attendee and reminder sets are handed to the new object as they
        // are.
        val contentValues = ContentValues(values)
        contentValues.put("calendar_id",calendarId)
        // The new object computes its own version and normalizedValues from the changed row.
        return EventResource(contentValues,attendees, reminders)
    }

    /**
     * Copy of [values] without the sync columns
     */
    val normalizedValues = ContentValues(values).apply {
        // Removing entries through the key set drops them from this copy only, so values itself is
        // left untouched.
        keySet().removeAll(eventSyncColumns)
        // remove dtend if we have duration
        if(containsKey("dtend")&& getAsString("duration") != null){
            // When both are present, only duration survives: a row with dtend and duration "PT1H"
            // keeps just duration, while a null or missing duration keeps dtend.
            remove("dtend")
        }
    }

    val calendarId by CalendarIdDelegate(values, "calendar_id")

    override fun toString(): String{
        // Reading version here triggers the lazy hash if it has not run yet.
        return "Event resource $id " +
                "(account: $accountType $accountName, " +
                "calendar: $calendarId, " +
                "hash: $version)"
    }

    /**
     * Each delegate reads and writes the shared values map by key; getAsLong returns null for a
     * missing or unconvertible entry, and this getter turns that into 0.
     */
    protected class IdDelegate(
            private val values: ContentValues, private val key: String
    ) : ReadWriteProperty<Any, Long> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Long
                = values.getAsLong(key) ?: 0L
        /**
         * A write goes straight into values, so later reads and anyone else holding that map see
         * the new entry.
         */
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) =
                values.put(key,value)
    }

    protected class OriginalIdDelegate(
            private val values: ContentValues, private val key: String
    ) : ReadWriteProperty<Any, Long?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Long?
                = values.getAsLong(key) ?: 0L
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Long?) =
                values.put(key,value as Long)
    }

    protected class OriginalSyncIdDelegate(
            private val values: ContentValues, private val key: String
    ) : ReadWriteProperty<Any, Long?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Long?
                = values.getAsLong(key) ?: 0L
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Long?) =
                values.put(key,value as Long)
    }

    protected class DtstartDelegate(
            private val values: ContentValues, private val key: String
    ) : ReadWriteProperty<Any, Long?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Long?
                = values.getAsLong(key) ?: 0L
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Long?) =
                values.put(key,value as Long)
    }


    /**
     * A missing title reads as an empty string, and description does the same.
     */
    protected class TitleDelegate(
            private val values: ContentValues, private val key: String
    ) : ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String?
                = values.getAsString(key) ?: ""
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) =
                values.put(key,value as String)
    }

    protected class DescriptionDelegate(
            private val values: ContentValues, private val key: String
    ) : ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String?
                = values.getAsString(key) ?: ""
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) =
                values.put(key,value as String)
    }

    /**
     * A missing calendar_id reads as 0; withCalendarId is how a copy with a different ID is made.
     */
    protected class CalendarIdDelegate(
            private val values: ContentValues, private val key: String
    ) : ReadWriteProperty<Any, Long> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Long
                = values.getAsLong(key) ?: 0L
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) =
                values.put(key,value)
    }

    protected class AccountNameDelegate(
            private val values: ContentValues, private val key: String
    ) : ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String?
                = values.getAsString(key) ?: ""
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) =
                values.put(key,value as String)
    }
    protected class AccountTypeDelegate(
            private val values: ContentValues, private val key: String
    ) : ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String?
                = values.getAsString(key) ?: ""
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) =
                values.put(key,value as String)
    }
}
