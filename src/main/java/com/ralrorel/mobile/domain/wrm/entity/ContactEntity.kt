/*
 * RemoteResourceEntity subtype with groups and optional image and vcard attachments; Gson maps
 * sourceId, which is empty by default, to the JSON key "sourceID".
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep
import app.network.converter.SentinelField
import com.google.gson.annotations.SerializedName

@Keep
class ContactEntity(
    val groups: List<Any> = listOf(),
    @SentinelField @SerializedName("sourceID") val sourceId: String = "",
    val image: Attachment? = null,
    val vcard: Attachment? = null
): RemoteResourceEntity() {
    }
