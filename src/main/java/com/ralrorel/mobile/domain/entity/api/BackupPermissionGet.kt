/*
 * Carries the acquired flag that Gson reads from a JSON body.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

@Keep
class BackupPermissionGet(
    @c_2("acquired")
    val acquired: Boolean
)
