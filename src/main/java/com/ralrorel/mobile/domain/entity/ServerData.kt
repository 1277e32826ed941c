/*
 * Server record read from JSON: a numeric id, the server URL and the login tied to it.
 */
package com.ralrorel.mobile.domain.entity

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ServerData(
    @SerializedName("id") val id: Int,
    @SerializedName("server_url") val serverUrl: String,
    @SerializedName("login") val login: String
)
