/*
 * Gson-mapped calendar record; @Keep stops the fields from being stripped or renamed at build
 * time, sourceId is written as "sourceID", and supportedItems defaults to 8.
 */
package com.ralrorel.mobile.domain.serialization.wrm

import androidx.annotation.Keep
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

@Keep
internal class CalendarEntity (
    val id: String,
    val displayName: String,
    @SerializedName("sourceID")
    val sourceId: String,
    val supportedItems: Int = 8,
    val metadata: JsonObject
)
