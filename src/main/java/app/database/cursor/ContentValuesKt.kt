/*
 * Extension helpers that compare, filter and hash ContentValues rows grouped by table name, and
 * that read a Cursor row into ContentValues. Comparison and hashing use only the columns listed
 * per table in comparableDataMap, compare values by their string form, and ignore row order. Row
 * reading first uses DatabaseUtils; after one SQLiteException it sets a shared flag so that every
 * later read goes column by column and keeps blobs as byte arrays.
 */
package app.database.cursor

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteException
import logging.Logger2

/**
 * Per table, the row counts must match and every row here must have some row in other with equal
 * string values for that table's keys; a table missing from comparableDataMap throws
 * IllegalArgumentException. Matching is one-way, so several rows here may all match the same row
 * in other.
 */
fun Map<String, List<ContentValues>>.matchesRowsByKeys(
    other: Map<String, List<ContentValues>>,
    comparableDataMap: Map<String, Set<String>>
): Boolean
{
    if (this === other) return true
    if (size != other.size) return false
    forEach { (thisKey, thisValue) ->
        val otherValue = other[thisKey] ?: return false
        if (thisValue.size != otherValue.size) return false
        comparableDataMap[thisKey]?.let { keys ->
            thisValue.forEach { thisValues ->
                if (otherValue.none { thisValues.sameValuesFor(it, keys) }) return false
            }
        } ?: throw IllegalArgumentException("The map with keys not contains a key: $thisKey")
    }
    return true
}

fun ContentValues.sameValuesFor(otherValues: ContentValues, keys: Iterable<String>): Boolean
{
    // A key that is absent on both sides counts as equal, since getAsString gives null for both.
    return keys.all { otherValues.getAsString(it) == getAsString(it) }
}

/**
 * The xor flips the key test, so exclude false keeps keys in keySet and exclude true keeps keys
 * outside it; entries with null values are always dropped.
 */
private fun ContentValues.filterValues(
    keySet: Set<String>,
    exclude: Boolean
): Map<String, Any?> = valueSet()
    .toReadOnlyEntries()
    .filter { entry -> entry.key?.let { (exclude xor keySet.contains(it)) && entry.value != null } ?: false }
    .associate { it.key to it.value }

fun ContentValues.valuesWithKeys(allowedKeys: Set<String>): Map<String, Any?> =
    filterValues(allowedKeys, false)

fun ContentValues.valuesWithoutKeys(excludedKeys: Set<String>): Map<String, Any?> =
    filterValues(excludedKeys, true)

/**
 * Entries are wrapped so that equality and hashing use keys only before the set is built and
 * passed to hash.
 */
fun ContentValues.valueCount(): Int = hash(valueSet().toReadOnlyEntries().toSet())

fun ContentValues.hashForKeys(keys: Iterable<String>): Int
{
    var hash = 0
    // Order-sensitive hash with multiplier 31, using 0 for missing or null values; for keys a and
    // b with values "x" and null it gives 31 * "x".hashCode().
    keys.forEach { hash = (hash * 31) + (getAsString(it)?.hashCode() ?: 0) }
    return hash
}

fun List<ContentValues>.hashRowsForKeys(allowedKeys: Set<String>): Int
{
    var hash = 0
    // Summed, so row order leaves the hash alone, as it leaves matchesRowsByKeys.
    forEach { hash += it.hashForKeys(allowedKeys) }
    return hash
}

fun Map<String, List<ContentValues>>.hashGroupedRows(comparableDataMap: Map<String, Set<String>>): Int
{
    var hash = 0
    // Only tables named in comparableDataMap count, and a table missing from this map adds 0; the
    // !! holds because tableName comes from that map's own keys.
    comparableDataMap.keys.forEach { tableName ->
        hash = (hash * 31) + (get(tableName)?.hashRowsForKeys(comparableDataMap[tableName]!!) ?: 0)
    }
    return hash
}

fun Iterable<Map.Entry<String, Any?>>.toReadOnlyEntries(): Iterable<Map.Entry<String, Any?>>
{
    val entry: ArrayList<Map.Entry<String, Any?>> = ArrayList()
    // Copies each entry into a ReadOnlyEntry so that later set operations collapse entries with
    // equal keys.
    forEach { entry.add(ReadOnlyEntry(it.key, it.value)) }

    return entry
}

// Entries are compared and hashed by key only
private class ReadOnlyEntry(override val key: String,
                            override val value: Any?) : Map.Entry<String, Any?>
{
    override fun equals(other: Any?): Boolean = key == (other as? Map.Entry<*, *>)?.key

    override fun hashCode(): Int = key.hashCode()

    override fun toString(): String = "$key=$value"
}

/**
 * The cursor must already be positioned on a valid row.
 */
fun Cursor.readRow(): ContentValues
{
    val count = ContentValues()

    // Once set, the flag stays on, so later reads skip DatabaseUtils entirely.
    if (blobWorkaroundEnabled) {
        readRowWithBlobChecks(count)
    } else {
        try {
            DatabaseUtils.cursorRowToContentValues(this, count)
        } catch (e: SQLiteException) {
            Logger2.logMessage("Couldn't read the cursor, trying a workaround with blob checks", e)
            // Drops any columns the failed call had already put before the fallback fills the row
            // again.
            count.clear()
            readRowWithBlobChecks(count)
            blobWorkaroundEnabled = true
            Logger2.logMessage("Switched to blob checks for all cursor reading")
        }
    }

    return count
}

private fun Cursor.readRowWithBlobChecks(count: ContentValues)
{
    // Blob columns are stored as byte arrays; other columns are stored as strings, with a fallback
    // to the blob when getString throws SQLiteException.
    columnNames.forEachIndexed { index, column ->
        if (getType(index) == Cursor.FIELD_TYPE_BLOB) {
            count.put(column, getBlob(index))
        } else {
            try {
                count.put(column, getString(index))
            } catch (e: SQLiteException) {
                count.put(column, getBlob(index))
            }
        }
    }
}

/**
 * Shared by all cursors and threads; volatile so that a switch made on one thread is seen by the
 * others.
 */
@Volatile
private var blobWorkaroundEnabled = false

fun ContentValues.containsNone(columns: Iterable<String>) = columns.none { containsKey(it) }
