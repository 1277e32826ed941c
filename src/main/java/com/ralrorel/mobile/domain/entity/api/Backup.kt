/*
 * Gson maps the JSON key monitor to this nullable Int, which stays null when the key is missing.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

@Keep
class Backup(
    @c_2("monitor")
    var monitor: Int? = null
)
