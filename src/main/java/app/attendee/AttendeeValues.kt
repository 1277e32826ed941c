/*
 * Wraps one attendee row held in a ContentValues and exposes its columns as properties whose
 * delegates read and write that same map, so any write changes the row itself. Each getter returns
 * 0 or an empty string when its key is absent, and each setter puts the value back under the same
 * key. The hash is worked out from Attendees.HASH_COLUMNS on first access, while extraValues is a
 * separate copy taken at construction.
 */
package app.attendee

import android.content.ContentValues
import app.database.cursor.hashForKeys
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class AttendeeValues(val values: ContentValues) {

    /**
     * Each delegate gets the shared map and its column key at construction, so the property name
     * itself plays no part in the lookup.
     */
    private var id by IdDelegate(values, "_id")
    /**
     * Because it is lazy, the hash is computed once on first read, and puts made after that do not
     * change it.
     */
    val hash by lazy { values.hashForKeys(Attendees.HASH_COLUMNS) }

    private var eventId by EventIdDelegate(values, "event_id")
    private var name by NameDelegate(values, "attendeeName")
    private var email by EmailDelegate(values, "attendeeEmail")
    private var relationship by RelationshipDelegate(values, "attendeeRelationship")
    private var type by TypeDelegate(values, "attendeeType")
    private var status by StatusDelegate(values, "attendeeStatus")
    private var identity by IdentityDelegate(values, "attendeeIdentity")
    private var idNamespace by IdNamespaceDelegate(values, "attendeeIdNamespace")

    // Copy of the values without the row and event ids (Attendees.PROJECTION)
    val extraValues = ContentValues(values).apply {
        // The keys are removed from the copy only, so the wrapped values keep every column,
        // including the projection ones.
        keySet().removeAll(Attendees.PROJECTION)
    }

    /**
     * Long-valued column delegate: getAsLong yields null for a missing key and the elvis turns
     * that into 0, so a row without an _id reads as 0, not null.
     */
    class IdDelegate(private val values: ContentValues, private val key: String): ReadWriteProperty<Any, Long?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Long? {
            return values.getAsLong(key) ?: 0
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Long?) {
            // The cast to Long makes a null argument throw instead of storing a null entry,
            // although the property type is nullable.
            values.put(key, value as Long)
        }
    }

    /**
     * Same read and write rules as IdDelegate, applied to the event_id column.
     */
    class EventIdDelegate(private val values: ContentValues, private val key: String): ReadWriteProperty<Any, Long?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Long? {
            return values.getAsLong(key) ?: 0
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Long?) {
            values.put(key, value as Long)
        }
    }

    /**
     * String-valued column delegate: a missing key reads as an empty string, and the setter casts,
     * so a null argument throws instead of being stored.
     */
    class NameDelegate(private val values: ContentValues, private val key: String): ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String? {
            return values.getAsString(key) ?: ""
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) {
            values.put(key, value as String)
        }
    }

    class EmailDelegate(private val values: ContentValues, private val key: String): ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String? {
            return values.getAsString(key) ?: ""
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) {
            values.put(key, value as String)
        }
    }

    /**
     * Int-valued column delegate read through getAsInteger, with a missing key reading as 0, the
     * same as a stored 0.
     */
    class RelationshipDelegate(private val values: ContentValues, private val key: String): ReadWriteProperty<Any, Int?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Int? {
            return values.getAsInteger(key) ?: 0
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Int?) {
            values.put(key, value as Int)
        }
    }

    class TypeDelegate(private val values: ContentValues, private val key: String): ReadWriteProperty<Any, Int?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Int? {
            return values.getAsInteger(key) ?: 0
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Int?) {
            values.put(key, value as Int)
        }
    }

    class StatusDelegate(private val values: ContentValues, private val key: String): ReadWriteProperty<Any, Int?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Int? {
            return values.getAsInteger(key) ?: 0
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Int?) {
            values.put(key, value as Int)
        }
    }

    /**
     * Same empty-string default and non-null write as NameDelegate, here for the identity column.
     */
    class IdentityDelegate(private val values: ContentValues, private val key: String): ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String? {
            return values.getAsString(key) ?: ""
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) {
            values.put(key, value as String)
        }
    }

    /**
     * Same empty-string default and non-null write as NameDelegate, here for the id namespace
     * column.
     */
    class IdNamespaceDelegate(private val values: ContentValues, private val key: String): ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String? {
            return values.getAsString(key) ?: ""
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) {
            values.put(key, value as String)
        }
    }
}
