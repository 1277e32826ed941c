package app.messages.threads

import android.content.ContentValues
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Reads and writes a Long column of [contentValues]; a missing value reads as 0. */
class ContentValuesProperty(
    private val contentValues: ContentValues,
    private val key: String
) : ReadWriteProperty<Any, Long> {

    /**
     * An unconvertible value, like a missing one, reads as 0.
     */
    override fun getValue(thisRef: Any, property: KProperty<*>): Long = contentValues.getAsLong(key) ?: 0

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) {
        // Replaces any earlier value under this key.
        contentValues.put(key, value)
    }
}
