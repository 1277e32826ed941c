/*
 * Request body carrying only an email address, under the JSON key email.
 */
package com.ralrorel.mobile.domain.entity

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ResetData(
    @SerializedName("email") val email: String
)
