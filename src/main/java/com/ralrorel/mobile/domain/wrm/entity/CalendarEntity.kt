/*
 * RemoteResourceEntity subtype; Gson maps sourceId, which is empty by default, to the JSON key
 * "sourceID".
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep
import app.network.converter.SentinelField
import com.google.gson.annotations.SerializedName

@Keep
class CalendarEntity(@SentinelField @SerializedName("sourceID") val sourceId: String = ""): RemoteResourceEntity() {
}
