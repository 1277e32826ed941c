/*
 * Wraps one MediaStore row, held as a ContentValues, as a backup item identified by its file path
 * and versioned by its modification date. Each column property is a delegate that reads from and
 * writes to the same values object, so a missing column comes back as an empty string or zero
 * rather than null. withPath builds a relocated copy under a new root and leaves the receiver's
 * values unchanged. metadata exposes the row without the keys listed in IdCountColumns.columns.
 */
package app.media2

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import app.backup.model3.MediaKind
import app.database.cursor.Identifiable
import app.database.cursor.valuesWithoutKeys
import java.io.File
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Identifiable<String> is met by id and version, and both are read from values on every access, so
 * they follow the current row contents.
 */
class MediaStoreItem(
    val values: ContentValues,
    val itemType: MediaKind,
    val root: MediaRoot,
    val uri: Uri,
) : Identifiable<String> {
    /**
     * Reads a column as text through getAsString; a column that is absent or holds null reads as
     * "", and setValue writes straight into the shared values.
     */
    class StringColumn(
        private val values: ContentValues,
        private val column: String,
    ) : ReadWriteProperty<Any?, String> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): String {
            return values.getAsString(column) ?: ""
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
            values.put(column, value)
        }
    }

    /**
     * The Long-typed delegates use getAsLong, which also converts a parsable string, so a stored
     * "42" reads as 42; an absent or unconvertible value reads as 0.
     */
    class ModifiedDateColumn(
        private val values: ContentValues,
        private val column: String,
    ) : ReadWriteProperty<Any?, Long> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): Long {
            return values.getAsLong(column) ?: 0L
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
            values.put(column, value)
        }
    }

    class SizeColumn(
        private val values: ContentValues,
        private val column: String,
    ) : ReadWriteProperty<Any?, Long> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): Long {
            return values.getAsLong(column) ?: 0L
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
            values.put(column, value)
        }
    }

    class DisplayNameColumn(
        private val values: ContentValues,
        private val column: String,
    ) : ReadWriteProperty<Any?, String> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): String {
            return values.getAsString(column) ?: ""
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
            values.put(column, value)
        }
    }

    class DataPathColumn(
        private val values: ContentValues,
        private val column: String,
    ) : ReadWriteProperty<Any?, String> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): String {
            return values.getAsString(column) ?: ""
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
            values.put(column, value)
        }
    }

    class AddedDateColumn(
        private val values: ContentValues,
        private val column: String,
    ) : ReadWriteProperty<Any?, Long> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): Long {
            return values.getAsLong(column) ?: 0L
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
            values.put(column, value)
        }
    }

    class ModifiedTimeColumn(
        private val values: ContentValues,
        private val column: String,
    ) : ReadWriteProperty<Any?, Long> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): Long {
            return values.getAsLong(column) ?: 0L
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
            values.put(column, value)
        }
    }

    class MimeTypeColumn(
        private val values: ContentValues,
        private val column: String,
    ) : ReadWriteProperty<Any?, String> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): String {
            return values.getAsString(column) ?: ""
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
            values.put(column, value)
        }
    }

    /**
     * Declared as Int?, but the getter puts 0 in place of an absent value, so orientation reads as
     * 0 rather than null when the column is missing.
     */
    class OrientationColumn(
        private val values: ContentValues,
        private val column: String,
    ) : ReadWriteProperty<Any?, Int?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): Int? {
            return values.getAsInteger(column) ?: 0
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int?) {
            values.put(column, value as Int)
        }
    }

    /**
     * id and path read the same DATA column, so two items with the same file path have the same
     * id.
     */
    override val id by StringColumn(values, MediaStore.MediaColumns.DATA)

    /**
     * version is the DATE_MODIFIED value read through hash, so an item with no modified date has
     * version 0.
     */
    override val version: Long
        get() = hash

    val hash by ModifiedDateColumn(values, MediaStore.MediaColumns.DATE_MODIFIED)
    val size by SizeColumn(values, MediaStore.MediaColumns.SIZE)
    val displayName by DisplayNameColumn(values, MediaStore.MediaColumns.DISPLAY_NAME)
    val path by DataPathColumn(values, MediaStore.MediaColumns.DATA)
    val creationTime by AddedDateColumn(values, MediaStore.MediaColumns.DATE_ADDED)
    /**
     * Reads the same DATE_MODIFIED column as hash, so modificationTime and hash always hold the
     * same number.
     */
    val modificationTime by ModifiedTimeColumn(values, MediaStore.MediaColumns.DATE_MODIFIED)
    val mimeType by MimeTypeColumn(values, MediaStore.MediaColumns.MIME_TYPE)
    val orientation by OrientationColumn(values, MediaStore.MediaColumns.ORIENTATION)

    /**
     * Evaluated on first access and reused afterwards; IdCountColumns.columns names the keys left
     * out of the result.
     */
    val metadata by lazy {
        values.valuesWithoutKeys(IdCountColumns.columns)
    }

    fun withPath(
        path: String,
        root: MediaRoot,
    ): MediaStoreItem {
        // File.startsWith compares whole path components, so "/a/bc" does not count as being under
        // "/a/b"; a path outside the root makes require throw IllegalArgumentException.
        require(File(path).startsWith(root.directory)) { "Path $path doesn't start with the root path ${root.directory}" }

        // The copy constructor gives the new item its own ContentValues, so putting DATA here
        // changes neither this item's id nor its path.
        val updated =
            ContentValues(values).apply {
                put(MediaStore.MediaColumns.DATA, path)
            }
        // itemType and uri are carried over unchanged, and only the root is replaced.
        return MediaStoreItem(updated, itemType, root, uri)
    }

    /**
     * Reports id and version, so the text shows the row's DATA path and its modified date.
     */
    override fun toString(): String {
        val mRoot = root
        val mHash = version
        return "Media resource $id (root: $mRoot, hash: $mHash)"
    }
}
