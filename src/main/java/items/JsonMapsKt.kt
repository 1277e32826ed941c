/*
 * Recursively turns a Gson JsonObject into plain Kotlin maps, lists, strings, booleans, numbers
 * and nulls.
 */
package items

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

fun JsonObject.toMap(): Map<String, Any?> = convertObjectToMap(this)

private fun convertObjectToMap(jsonObject: JsonObject): Map<String, Any?> {
    // associate builds a LinkedHashMap, so the JSON key order is kept.
    return jsonObject.entrySet().associate { (k, v) -> k to convertElement(v) }
}

private fun convertElement(element: JsonElement): Any? {
    return when (element) {
        is JsonPrimitive -> when {
            element.isBoolean -> element.asBoolean
            element.isString -> element.asString
            // Numbers stay as a generic Number rather than being narrowed to Long or Double.
            element.isNumber -> element.asNumber
            else -> throw IllegalArgumentException("The type of the following JSON element is unknown: $element")
        }
        // JSON null is matched by equality with the singleton and becomes a Kotlin null in the
        // map.
        JsonNull.INSTANCE -> null
        is JsonObject -> convertObjectToMap(element)
        is JsonArray -> element.map { convertElement(it) }
        else -> throw IllegalArgumentException("The type of the following JSON element is unknown: $element")
    }
}
