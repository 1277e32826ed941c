package com.ralrorel.mobile.domain.entity.mapper.message

import app.sync.MessageDirection
import app.sync.MessageStatus
import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The Gson adapters that carry message states and directions as their int codes. */
class MessageJsonMappersTest {

    private val gson = GsonBuilder()
        .registerTypeAdapter(MessageDirection::class.java, MessageTypeJsonMapper())
        .registerTypeAdapter(MessageStatus::class.java, MessageStateJsonMapper())
        .create()

    private class Codes(val state: MessageStatus? = null, val type: MessageDirection? = null)

    @Test
    fun everyStateAndDirectionTravelsAsItsIntCode() {
        MessageStatus.values().forEach { state ->
            MessageDirection.values().forEach { type ->
                val json = gson.toJson(Codes(state, type))
                assertEquals("{\"state\":${state.intValue},\"type\":${type.intValue}}", json)
                val read = gson.fromJson(json, Codes::class.java)
                assertEquals(state to type, read.state to read.type)
            }
        }
    }

    @Test
    fun anUnknownCodeIsRefused() {
        assertThrows(NoSuchElementException::class.java) { gson.fromJson("{\"state\":6}", Codes::class.java) }
        assertThrows(NoSuchElementException::class.java) { gson.fromJson("{\"type\":2}", Codes::class.java) }
    }
}
