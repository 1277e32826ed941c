package com.ralrorel.mobile.domain.wrm.entity.deserializer

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads an entity's "links", a list of {"name": ..., "href": ...} objects as in the storage root's
 * version links, into a map from link name to href.
 */
class LinksDeserializer : JsonDeserializer<Map<String, String>> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Map<String, String> =
        json.asJsonArray.associate { link ->
            val entry = link.asJsonObject
            entry.get("name").asString to entry.get("href").asString
        }
}
