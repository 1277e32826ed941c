/*
 * Small Gson helpers for reading optional JSON text and fields, where null input yields null or an
 * empty object instead of an exception.
 */
package app.settingsdb

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser

private const val VERSION = 4

/** The legacy entry point's Options value of a local (desktop) destination. */
fun localEntryPointOptions(): Int = VERSION

fun String?.parseJsonElement(): JsonElement? {
    if (this == null)
        return null

    val jsonParser = JsonParser()
    return jsonParser.parse(this)
}

fun String?.parseJsonObject(): JsonObject {
    val gson = Gson()
    // Null text is parsed as an empty object, so the caller always gets a JsonObject.
    return gson.fromJson(this ?: "{}", JsonObject::class.java)
}

fun JsonObject?.getJsonString(key: String): String? {
    if (this == null)
        return null
    // A missing key, an explicit JSON null and a null object all give null; any other value goes
    // through asString.
    val element = this.get(key)
    if (element is JsonNull)
        return null
    return element?.asString
}
