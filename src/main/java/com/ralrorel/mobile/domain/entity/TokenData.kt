/*
 * Token response mapped from snake_case JSON keys; login and password are nullable, so the JSON
 * may leave them out.
 */
package com.ralrorel.mobile.domain.entity

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class TokenData(
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("token_type") val tokenType: String,
    @SerializedName("id_token") val idToken: String,
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("login") val login: String?,
    @SerializedName("password") val password: String?
)
