/*
 * Holds billing details that Gson reads from JSON. Each property is bound to its key through the
 * aliased SerializedName annotation.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

/**
 * Fields typed Any? accept any JSON type, so Gson may hand back a String, Double, map or list, and
 * callers must check the type before using the value.
 */
@Keep
class Billing(
    @c_2("address1")
    val address1: Any? = null,
    @c_2("city")
    val city: Any? = null,
    @c_2("zipcode")
    val zipcode: Any? = null,
    @c_2("firstname")
    val firstname: String? = null,
    @c_2("address2")
    val address2: Any? = null,
    @c_2("phone")
    val phone: Any? = null,
    @c_2("email")
    val email: String? = null,
    @c_2("state")
    val state: Any? = null,
    @c_2("country")
    val country: Any? = null,
    @c_2("lastname")
    val lastname: String? = null
)
