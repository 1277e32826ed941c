/*
 * Maps a backup console JSON object onto fields, with c_2 naming each snake_case key. Every field
 * is nullable and defaults to null, except apiPrefix, which is non-null, defaults to an empty
 * string and also carries b_2.
 */
package com.ralrorel.mobile.domain.cloudinfrastructure.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2
import app.network.converter.SentinelField as b_2

/**
 * kind is the only var, so it alone can be reassigned after construction; customer_type keeps the
 * snake_case spelling as its Kotlin name.
 */
@Keep
class BackupConsole(
    @field:c_2("host")
    val host: String? = null,
    @field:c_2("server_address")
    val serverAddress: String? = null,
    @field:c_2("shard")
    val shard: String? = null,
    @field:c_2("bc_path_prefix")
    val bcPathPrefix: String? = null,
    @field:c_2("url")
    val url: String? = null,
    @field:c_2("api_prefix")
    @field:b_2
    val apiPrefix: String = "",
    @field:c_2("redirect_url")
    val redirectUrl: String? = null,
    @field:c_2("token")
    val token: String? = null,
    @field:c_2("jwt")
    val jwt: String? = null,
    @field:c_2("customer_type")
    val customer_type: Int? = null,
    @field:c_2("kind")
    var kind: Int? = null
)
