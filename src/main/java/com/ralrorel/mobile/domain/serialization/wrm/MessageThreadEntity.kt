/*
 * Gson-mapped message-thread record; lastMessageDate may be null, and sourceId defaults to "0" and
 * is written as "sourceID".
 */
package com.ralrorel.mobile.domain.serialization.wrm

import androidx.annotation.Keep
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

@Keep
internal class MessageThreadEntity (
    val id: String,
    val lastMessageDate: String?,
    @SerializedName("sourceID")
    val sourceId: String = "0",
    val metadata: JsonObject
)
