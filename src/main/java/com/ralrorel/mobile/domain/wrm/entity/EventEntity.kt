/*
 * RemoteResourceEntity subtype; Gson maps calendarId, which is empty by default, to the JSON key
 * "calendarID".
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep
import app.network.converter.SentinelField
import com.google.gson.annotations.SerializedName

@Keep
class EventEntity(@SentinelField @SerializedName("calendarID") val calendarId: String = ""): RemoteResourceEntity() {
}
