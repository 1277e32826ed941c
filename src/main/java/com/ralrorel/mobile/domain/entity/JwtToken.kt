/*
 * Carries one JWT string under the JSON key jwt.
 */
package com.ralrorel.mobile.domain.entity

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class JwtToken(@SerializedName("jwt") val jwt: String)
