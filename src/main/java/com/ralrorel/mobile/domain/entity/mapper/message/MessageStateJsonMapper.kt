/*
 * Converts MessageStatus to and from its integer JSON form as a Gson TypeAdapter. read passes the
 * next number to MessageStatus.fromIntValue, and write emits value.intValue.
 */
package com.ralrorel.mobile.domain.entity.mapper.message

import com.google.gson.TypeAdapter

import java.io.IOException

import app.sync.MessageStatus

import com.google.gson.stream.JsonReader as JsonStreamReader
import com.google.gson.stream.JsonWriter as JsonStreamWriter

class MessageStateJsonMapper : TypeAdapter<MessageStatus>() {

    override fun read(reader: JsonStreamReader?): MessageStatus {
        // A null reader and a reader with nothing left both end in IOException, never a default
        // status.
        reader ?: throw IOException("Error while read MessageState")
        if (reader.hasNext()) {
            // nextInt fails on a token that cannot be read as an int.
            return MessageStatus.fromIntValue(reader.nextInt())
        }
        throw IOException("Error while read MessageState")
    }

    override fun write(writer: JsonStreamWriter?, value: MessageStatus?) {
        // A null writer or value writes nothing at all.
        if (writer != null && value != null) {
            writer.value(value.intValue)
        }
    }
}
