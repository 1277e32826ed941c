/*
 * Converts MessageDirection to and from its integer JSON form as a Gson TypeAdapter. read passes
 * the next number to MessageDirection.fromIntValue, and write emits value.intValue.
 */
package com.ralrorel.mobile.domain.entity.mapper.message

import com.google.gson.TypeAdapter

import java.io.IOException

import app.sync.MessageDirection

import com.google.gson.stream.JsonReader as JsonStreamReader
import com.google.gson.stream.JsonWriter as JsonStreamWriter

class MessageTypeJsonMapper : TypeAdapter<MessageDirection>() {

    override fun read(reader: JsonStreamReader?): MessageDirection {
        // A null reader and an exhausted reader both throw IOException rather than choosing a
        // default direction.
        reader ?: throw IOException("Error while read MessageType")
        if (reader.hasNext()) {
            return MessageDirection.fromIntValue(reader.nextInt())
        }
        throw IOException("Error while read MessageType")
    }

    override fun write(writer: JsonStreamWriter?, value: MessageDirection?) {
        // With a null writer or value, no token is written.
        if (writer != null && value != null) {
            writer.value(value.intValue)
        }
    }
}
