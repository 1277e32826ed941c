/*
 * Maps a storage JSON object onto fields, with c_2 binding each to its snake_case key. Every field
 * is nullable with a null default except contentMobileUrl, which is non-null, starts empty and
 * carries b_2.
 */
package com.ralrorel.mobile.domain.cloudinfrastructure.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2
import app.network.converter.SentinelField as b_2

/**
 * All properties are var, so callers can change them after creation; spaceUsage is a Long, the
 * other numbers are Int.
 */
@Keep
class DataStorage(
    @field:c_2("version")
    var version: Int? = null,
    @field:c_2("id")
    var id: Int? = null,
    @field:c_2("active")
    var active: Int? = null,
    @field:c_2("uid")
    var uid: String? = null,
    @field:c_2("owner")
    var owner: Int? = null,
    @field:c_2("space_usage")
    var spaceUsage: Long? = null,
    @field:c_2("inherited")
    var inherited: Int? = null,
    @field:c_2("content_url")
    var contentUrl: String? = null,
    @field:c_2("name")
    var name: String? = null,
    @field:c_2("datacenter_id")
    var datacenterId: Int? = null,
    @field:c_2("content_mobile_url")
    @field:b_2
    var contentMobileUrl: String = "",
    @field:c_2("kind")
    var kind: Int? = null
)
