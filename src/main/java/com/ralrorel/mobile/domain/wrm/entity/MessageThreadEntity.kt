/*
 * Describes a message thread by its last message date and a source ID read from the JSON key
 * sourceID.
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep
import app.network.converter.SentinelField
import com.google.gson.annotations.SerializedName

@Keep
class MessageThreadEntity(

    val lastMessageDate: String? = null,

    @SentinelField
    @SerializedName("sourceID")
    val sourceId: String = "",

) : RemoteResourceEntity()
