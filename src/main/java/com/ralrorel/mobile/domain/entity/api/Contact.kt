/*
 * Holds a contact's name, address, phone and email as Gson reads them. Every field is nullable and
 * stays null when its key is missing.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

/**
 * Unlike Billing, most fields here are String. Only zipcode stays Any?, so a numeric zipcode
 * arrives from Gson as a Double.
 */
@Keep
class Contact(
    @c_2("address1")
    val address1: String? = null,
    @c_2("city")
    val city: String? = null,
    @c_2("zipcode")
    val zipcode: Any? = null,
    @c_2("firstname")
    val firstname: String? = null,
    @c_2("address2")
    val address2: String? = null,
    @c_2("phone")
    val phone: String? = null,
    @c_2("email")
    val email: String? = null,
    @c_2("state")
    val state: String? = null,
    @c_2("country")
    val country: String? = null,
    @c_2("lastname")
    val lastname: String? = null
)
