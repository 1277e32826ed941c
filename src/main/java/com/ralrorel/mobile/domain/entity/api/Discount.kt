/*
 * Holds a discount's name and its enabled value, both of which Gson reads from JSON.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

@Keep
class Discount(
    @c_2("name")
    val name: String? = null,
    @c_2("enabled")
    val enabled: Int? = null
)
