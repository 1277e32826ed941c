/*
 * Carries the acquire flag that Gson writes under the JSON key acquire.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

@Keep
class BackupPermissionSet(
    @c_2("acquire")
    val acquire: Boolean
)
