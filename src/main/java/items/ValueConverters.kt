/*
 * Converts between decoded JSON maps, Android ContentValues and Gson JsonObjects, and formats
 * epoch-millisecond timestamps as GMT strings. The parsing helpers report bad input as
 * ParseException. To do that, they catch the IllegalArgumentException thrown by require or by
 * toContentValues and wrap it.
 */
package items

import android.content.ContentValues
import app.database.cursor.toReadOnlyEntries
import com.ralrorel.mobile.domain.serialization.ParseException
import com.google.gson.JsonObject
import logging.Logger

/**
 * Each value goes to its typed put overload. Any other type, such as a nested map, a list or a
 * Number outside the listed classes, throws IllegalArgumentException.
 */
fun Map<String, Any?>.toContentValues(): ContentValues = ContentValues().also { values ->
    forEach { (key, value) ->
        when (value) {
            null -> values.putNull(key)
            is String -> values.put(key, value)
            is Long -> values.put(key, value)
            is Int -> values.put(key, value)
            is Short -> values.put(key, value)
            is Byte -> values.put(key, value)
            is Float -> values.put(key, value)
            is Double -> values.put(key, value)
            is Boolean -> values.put(key, value)
            is ByteArray -> values.put(key, value)
            else -> throw IllegalArgumentException("${value::class.java} can't be put into ContentValues")
        }
    }
}

/** Replaces the non-string primitives at the given keys with their Long values. */
fun JsonObject.parseLongValues(keys: Iterable<String>) {
    keys.forEach { key ->
        val el = this[key]?.asJsonPrimitive
        try {
            // Numbers are truncated to Long, so 3.7 becomes 3. A boolean fails to parse, is logged
            // and is left unchanged.
            if (el != null && !el.isString)
                this.addProperty(key, el.asLong)
        } catch (e: NumberFormatException) {
            Logger.log("Can not parse as Long [$key]=$el with $e")
        }
    }
}

/**
 * DateFormat.format treats the Long as epoch milliseconds, so 0 gives
 * "1970-01-01T00:00:00.000000Z".
 */
fun formatDate(date: Long): String = dateFormatter.format(date)
private val dateFormatter by DateFormatDelegate("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'")

/**
 * For example, 0 gives "19700101T000000Z".
 */
fun formatRecurrenceRuleDate(date: Long): String = recurrenceRuleDateFormatter.format(date)
private val recurrenceRuleDateFormatter by DateFormatDelegate("yyyyMMdd'T'HHmmss'Z'")

/**
 * Only a map with all-String keys gets past these checks. toContentValues then checks the values,
 * and any IllegalArgumentException is rethrown as ParseException with the original as its cause.
 */
fun parseContentValues(value: Any): ContentValues = try {
    val map = value as? Map<*, *> ?: throw ParseException("Value is not a map: $value")
    require(map.keys.all { it is String }) {
        "One or more keys or values have invalid type"
    }
    // The keys were checked above and the values are Any?, so this cast cannot fail.
    @Suppress("UNCHECKED_CAST")
    (map as Map<String, Any?>).toContentValues()
} catch (e: IllegalArgumentException) {
    throw ParseException("Couldn't parse the value: $value", e)
}

@Throws(ParseException::class)
fun Map<String, Any?>.getContentValuesList(key: String): List<ContentValues> {
    // A missing key and a non-list value both fail here, and the message names the actual class,
    // or null.
    val jsonArray = this[key] as? List<*> ?: throw ParseException("$key is not a ${List::class.java}, was ${(this[key])?.let { it::class.java }}")
    val validArray = jsonArray.filterNotNull()
    // Null elements are rejected rather than dropped. Comparing sizes detects them: for [m, null],
    // 1 is not equal to 2.
    if (validArray.size != jsonArray.size)
        throw ParseException("Some elements are null in the array at key $key")
    return validArray.map { parseContentValues(it) }
}

fun Map<String, Any?>.getContentValues(key: String): ContentValues {
    val value: Any? = this[key]

    if (value != null) {
        return parseContentValues(value)
    }

    // A missing key and an explicit null value both end here.
    throw ParseException("Value at key $key is missing")
}

fun Map<String, Any?>.getContentValuesOrNull(key: String): ContentValues? {
    val value: Any? = this[key]

    // A non-map value still throws ParseException. Only an absent or null value returns null.
    if (value != null) {
        return parseContentValues(value)
    }

    return null
}

fun ContentValues.toJsonObject(): JsonObject = buildJsonObject(this.valueSet().toReadOnlyEntries())

private fun buildJsonObject(entries: Iterable<Map.Entry<String, Any?>>) = JsonObject().also { obj ->
    entries.forEach { (key, value) ->
        when (value) {
            // Nulls and byte arrays are skipped, so a round trip through JSON drops them. An
            // unexpected type raises an AssertionError.
            null -> Unit
            is ByteArray -> Unit
            is String -> obj.addProperty(key, value)
            is Number -> obj.addProperty(key, value)
            is Boolean -> obj.addProperty(key, value)
            else -> throw AssertionError("Unknown item type: ${value::class.java}")
        }
    }
}

/**
 * Uses the same builder as toJsonObject, so a nested map or list value raises the AssertionError.
 */
fun Map<String, Any?>.mapToJsonObject() = buildJsonObject(entries)
