/*
 * Sign-up payload in which only email, password, language and country must be given; the other
 * fields have defaults.
 */
package com.ralrorel.mobile.domain.entity

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * By default it sends a placeholder first and last name, postpones activation and opts out of both
 * subscriptions.
 */
@Keep
data class RegistrationData(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String,
    @SerializedName("language") val language: String,
    @SerializedName("country") val country: String,
    @SerializedName("first") val first: String = "Sample",
    @SerializedName("last") val last: String = "User",
    @SerializedName("source") val source: String = "ATI-ANDROID",
    @SerializedName("postponed_activation") val postponed_activation: Boolean = true,
    @SerializedName("subscription_corporate") val subscription_corporate: Boolean = false,
    @SerializedName("subscription_home") val subscription_home: Boolean = false,
)
