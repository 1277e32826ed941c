package com.ralrorel.mobile.domain.wrm.entity.deserializer

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Reads a resource's "metadata" object into a map the serializers can read back: objects become
 * maps and arrays lists, whole numbers an Int when they fit and a Long otherwise, other numbers a
 * Double; null members are left out.
 */
class PropertyMapTypeAdapter : TypeAdapter<MutableMap<String, Any>>() {

    override fun read(reader: JsonReader): MutableMap<String, Any>? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        @Suppress("UNCHECKED_CAST")
        return readValue(reader) as MutableMap<String, Any>
    }

    private fun readValue(reader: JsonReader): Any? = when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> LinkedHashMap<String, Any>().also { map ->
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                readValue(reader)?.let { map[name] = it }
            }
            reader.endObject()
        }
        JsonToken.BEGIN_ARRAY -> ArrayList<Any?>().also { list ->
            reader.beginArray()
            while (reader.hasNext()) {
                list.add(readValue(reader))
            }
            reader.endArray()
        }
        JsonToken.NUMBER -> toNumber(reader.nextString())
        JsonToken.BOOLEAN -> reader.nextBoolean()
        JsonToken.NULL -> reader.nextNull().let { null }
        else -> reader.nextString()
    }

    private fun toNumber(text: String): Number =
        text.toIntOrNull() ?: text.toLongOrNull() ?: text.toDouble()

    override fun write(writer: JsonWriter, value: MutableMap<String, Any>?) {
        Gson().toJson(value, Map::class.java, writer)
    }
}
