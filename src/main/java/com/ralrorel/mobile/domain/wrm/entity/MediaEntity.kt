package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep
import app.network.converter.RequiredField
import com.google.gson.annotations.SerializedName

/**
 * RemoteResourceEntity subtype with content and thumbnail attachments, string times, kind and
 * media type, all nullable by default; Gson maps sourceId to the JSON key "sourceID".
 */
@Keep
class MediaEntity(
    @RequiredField val content: Attachment? = null,
    val creationTime: String? = null,
    val kind: Int? = null,
    val mediaType: String? = null,
    val modificationTime: String? = null,
    @SerializedName("sourceID") val sourceId: String? = null,
    val thumbnail: Attachment? = null
): RemoteResourceEntity() {
}
