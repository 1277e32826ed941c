/*
 * Holds an item's JSON and its metadata, and converts the metadata to a map only on first read.
 * toJsonString serializes the full object with a new Gson instance.
 */
package items

import com.google.gson.Gson
import com.google.gson.JsonObject

class JsonMetadata(private val id: String, private val jsonObject: JsonObject, metadataObject: JsonObject) {

    private val metadataObject by lazy {
        metadataObject.toMap()
    }

    fun toJsonString(): String {
        return Gson().toJson(jsonObject)
    }
}
