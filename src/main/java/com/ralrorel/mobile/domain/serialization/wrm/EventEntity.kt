package com.ralrorel.mobile.domain.serialization.wrm

import androidx.annotation.Keep
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Entity describing a single event with related metadata
 */
@Keep
class EventEntity(
        val id: String,
        val displayName: String,
        @SerializedName("sourceID")
        val sourceId: String,
        @SerializedName("calendarID")
        val calendarId: String,
        val modificationTag: String,
        val metadata: JsonObject
)
