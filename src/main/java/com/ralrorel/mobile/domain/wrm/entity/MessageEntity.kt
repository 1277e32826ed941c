/*
 * Describes one message as a remote resource, adding address, body, sender, subject, dates, status
 * and direction; Gson reads the sourceID and threadID JSON keys into camel-case properties.
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep
import app.network.converter.RequiredField
import app.network.converter.SentinelField
import app.sync.MessageDirection
import app.sync.MessageStatus
import com.google.gson.annotations.SerializedName

/**
 * The three sentinel-marked strings default to an empty string instead of null.
 */
@Keep
class MessageEntity(

    val address: String? = null,

    val body: String? = null,

    @SentinelField
    val dateReceived: String = "",

    @SentinelField
    val dateSent: String = "",

    val sender: String? = null,

    @SentinelField
    @SerializedName("sourceID")
    val sourceId: String = "",

    val state: MessageStatus? = null,

    val subject: String? = null,

    @SerializedName("threadID")
    val threadId: String? = null,

    @RequiredField
    val type: MessageDirection? = null

) : RemoteResourceEntity()
