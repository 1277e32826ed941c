/*
 * Gson-mapped SMS/MMS message record; @Keep preserves field names, optional fields default to
 * null, sourceId defaults to "0", and sourceId and threadId are written as "sourceID" and
 * "threadID".
 */
package com.ralrorel.mobile.domain.serialization.wrm

import androidx.annotation.Keep
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

@Keep
internal class MessageEntity (
    val id: String,
    val address: String? = null,
    val body: String? = null,
    val dateReceived: String? = null,
    val dateSent: String? = null,
    val modificationTag: String,
    val sender: String? = null,
    @SerializedName("sourceID")
    val sourceId: String = "0",
    val state: Int,
    val subject: String? = null,
    @SerializedName("threadID")
    val threadId: String,
    val type: Int,
    val metadata: JsonObject
)
