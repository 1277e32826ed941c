/*
 * Wraps one calendar row held in ContentValues and exposes its columns as typed properties. Their
 * delegates read and write that same map, so setters change the row in place. A version number
 * comes from hashing the known fields once, on first read, and is then cached. extraValues keeps
 * what remains after the sync and id columns are dropped, and matchMe builds a new instance from a
 * copy instead of editing this one.
 */
package app.attendee

import android.content.ContentValues
import android.provider.BaseColumns
import android.provider.CalendarContract
import app.database.cursor.NamedEntity
import app.database.cursor.hash
import app.database.cursor.valuesWithoutKeys
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class CalendarResource(private val values: ContentValues) : NamedEntity<Long> {

    /**
     * A missing or null _ID reads as 0L.
     */
    override val id by IdDelegate(values, BaseColumns._ID)

    /**
     * Lazy is required here: knownFields is initialised further down, so an eager hash would read
     * it before it is set. Once computed, the value stays fixed even if setters later change the
     * row.
     */
    private val hashLazy = lazy { hash(knownFields.entries).toLong() }

    // account_name используется как название объекта
    override var accountName by AccountNameDelegate(values, CalendarContract.Calendars.ACCOUNT_NAME)

    override var accountType by AccountTypeDelegate(values, CalendarContract.Calendars.ACCOUNT_TYPE)

    private var name by NameDelegate(values, CalendarContract.Calendars.NAME)

    private var ownerAccount by OwnerAccountDelegate(
        values, CalendarContract.Calendars.OWNER_ACCOUNT
    )

    /**
     * пары ключ-значение известных полей ресурса; по ним считается хэш версии
     */
    val knownFields = values.valuesWithoutKeys(syncColumns)

    /**
     * The copy constructor gives a separate map, and removing through keySet drops those entries
     * from the copy only, leaving values intact.
     */
    val extraValues = ContentValues(values).apply {
        keySet().removeAll(syncColumnsWithId)
    }

    override val version get() = hashLazy.value

    /**
     * Returns a new resource built from a copy, with owner_account replaced and account_type
     * forced to the local type. The id and all other columns carry over, and this instance is not
     * modified.
     */
    fun matchMe(ownerAccount: String): CalendarResource = ContentValues(values).apply {
        put(
            CalendarContract.Calendars.OWNER_ACCOUNT,
            ownerAccount
        )
        put(
            /* key = */ CalendarContract.Calendars.ACCOUNT_TYPE,
            /* value = */ CalendarContract.ACCOUNT_TYPE_LOCAL
        )
    }.let { CalendarResource(it) }

    val ownerAccount2 get() = ownerAccount

    val label get() = accountName

    val description2 get() = accountType

    private class IdDelegate(
        private val values: ContentValues, private val key: String
    ) : ReadWriteProperty<Any?, Long> {
        override operator fun getValue(
            thisRef: Any?, property: KProperty<*>
        ): Long = values.getAsLong(key) ?: 0L

        override operator fun setValue(
            thisRef: Any?, property: KProperty<*>, value: Long
        ) = values.put(key, value)
    }

    private class AccountNameDelegate(
        private val values: ContentValues, private val key: String
    ) : ReadWriteProperty<Any?, String> {
        /**
         * A missing or null column reads as an empty string, never null; the other string
         * delegates follow the same rule.
         */
        override operator fun getValue(
            thisRef: Any?, property: KProperty<*>
        ): String = values.getAsString(key) ?: ""

        override operator fun setValue(
            thisRef: Any?, property: KProperty<*>, value: String
        ) = values.put(key, value)
    }

    private class AccountTypeDelegate(
        private val values: ContentValues, private val key: String
    ) : ReadWriteProperty<Any?, String> {
        override operator fun getValue(
            thisRef: Any?, property: KProperty<*>
        ): String = values.getAsString(key) ?: ""

        override operator fun setValue(
            thisRef: Any?, property: KProperty<*>, value: String
        ) = values.put(key, value)
    }

    private class NameDelegate(
        private val values: ContentValues, private val key: String
    ) : ReadWriteProperty<Any?, String> {
        override operator fun getValue(
            thisRef: Any?, property: KProperty<*>
        ): String = values.getAsString(key) ?: ""

        override operator fun setValue(
            thisRef: Any?, property: KProperty<*>, value: String
        ) = values.put(key, value)
    }

    private class OwnerAccountDelegate(
        private val values: ContentValues, private val key: String
    ) : ReadWriteProperty<Any?, String> {
        override operator fun getValue(
            thisRef: Any?, property: KProperty<*>
        ): String = values.getAsString(key) ?: ""

        override operator fun setValue(
            thisRef: Any?, property: KProperty<*>, value: String
        ) = values.put(key, value)
    }

    /**
     * description2 is the account type and label is the account name, so the text shows type
     * before name, followed by the cached version hash.
     */
    override fun toString() = "Calendar resource $id (account: $description2 $label, hash: $version)"
}
