/*
 * Gson maps the JSON key autoupdate to this nullable Int, which stays null when the key is
 * missing.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

@Keep
class Agents(
    @c_2("autoupdate")
    var autoupdate: Int? = null
)
