/*
 * Wraps one contact-group row held as ContentValues and exposes its columns as typed properties
 * through delegates that all read the same values object. The constructor keeps that object and
 * builds two copies, trimmed in init, one without raw-contact columns and one also without account
 * columns. Equality and hashing compare only the sync columns of the kept values. withTitle
 * returns a new instance built from a copy, leaving this one unchanged.
 */
package app.contacts2

import android.content.ContentValues
import app.database.cursor.NamedEntity
import app.database.cursor.hashForKeys
import app.database.cursor.sameValuesFor
import app.database.cursor.valuesWithKeys
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class GroupResource(values: ContentValues)
    : NamedEntity<Long> {

    /**
     * This is the caller's own ContentValues, not a copy, so later changes by the caller show up
     * in toMap, equals, hashCode and every delegated property.
     */
    private val rawValues = values

    /**
     * A copy, so the key removal in init does not touch rawValues or the delegates' view.
     */
    val contentValues = ContentValues(values)

    /**
     * After init, this copy lacks both raw-contact and account columns.
     */
    private val hashInputValues = ContentValues(values)

    init {
        // Both copies are built in their declarations above, which run before this block, so the
        // removals act on filled copies.
        contentValues.keySet().removeAll(ContactColumns.rawContactColumns)

        hashInputValues.keySet().removeAll(ContactColumns.rawContactColumns)
        hashInputValues.keySet().removeAll(ContactColumns.accountColumns)
    }

    val title: String by TitleDelegate(values, "title")

    override val id: Long by IdDelegate(values, "_id")

    /**
     * version is read from the "version" column, so a row without that key reports 0.
     */
    override val version: Long by HashDelegate(values, "version")

    override val accountName: String by AccountNameDelegate(values, "account_name")

    override val accountType: String by AccountTypeDelegate(values, "account_type")

    val dataSet: String by DataSetDelegate(values, "data_set")

    fun toMap(): Map<String, Any?> {
        // Reads the untrimmed values, so only the keys listed in groupColumns decide what appears,
        // not what init removed.
        return rawValues.valuesWithKeys(ContactColumns.groupColumns)
    }

    /**
     * Copies rawValues and puts the new title into the copy, so renaming "Friends" to "Family"
     * keeps every other column and runs init again on the new row.
     */
    fun withTitle(newTitle: String): GroupResource =
            GroupResource(ContentValues(rawValues).also { it.put("title", newTitle) })

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GroupResource) return false

        // Two groups are equal when every syncColumns value matches; columns outside that list do
        // not affect the result.
        return rawValues.sameValuesFor(other.rawValues, ContactColumns.syncColumns)
    }

    /**
     * Uses the same key list as equals, so equal groups get equal hash codes.
     */
    override fun hashCode(): Int =
            rawValues.hashForKeys(ContactColumns.syncColumns)

    override fun toString(): String =
            "Group resource $id (account: $accountType $accountName, hash: $version)"

    // Missing keys read back as an empty string or zero.
    private class TitleDelegate(
            private val values: ContentValues,
            private val key: String) : ReadWriteProperty<Any, String> {

        override fun getValue(thisRef: Any, property: KProperty<*>): String =
                values.getAsString(key) ?: ""

        /**
         * Writes into the shared values object, so any write would also change rawValues; the
         * properties using it are declared val.
         */
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
            values.put(key, value)
        }
    }

    private class IdDelegate(
            private val values: ContentValues,
            private val key: String) : ReadWriteProperty<Any, Long> {

        override fun getValue(thisRef: Any, property: KProperty<*>): Long =
                values.getAsLong(key) ?: 0

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) {
            values.put(key, value)
        }
    }

    private class HashDelegate(
            private val values: ContentValues,
            private val key: String) : ReadWriteProperty<Any, Long> {

        override fun getValue(thisRef: Any, property: KProperty<*>): Long =
                values.getAsLong(key) ?: 0

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) {
            values.put(key, value)
        }
    }

    private class AccountNameDelegate(
            private val values: ContentValues,
            private val key: String) : ReadWriteProperty<Any, String> {

        override fun getValue(thisRef: Any, property: KProperty<*>): String =
                values.getAsString(key) ?: ""

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
            values.put(key, value)
        }
    }

    private class AccountTypeDelegate(
            private val values: ContentValues,
            private val key: String) : ReadWriteProperty<Any, String> {

        override fun getValue(thisRef: Any, property: KProperty<*>): String =
                values.getAsString(key) ?: ""

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
            values.put(key, value)
        }
    }

    private class DataSetDelegate(
            private val values: ContentValues,
            private val key: String) : ReadWriteProperty<Any, String> {

        override fun getValue(thisRef: Any, property: KProperty<*>): String =
                values.getAsString(key) ?: ""

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
            values.put(key, value)
        }
    }

}
