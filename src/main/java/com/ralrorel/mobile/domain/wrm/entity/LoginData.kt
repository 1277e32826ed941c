/*
 * Immutable data class; Gson serializes username and password under keys with the same names.
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class LoginData(@SerializedName("username") val username: String, @SerializedName("password") val password: String)
