/*
 * Holds one required link string read from the JSON key link.
 */
package com.ralrorel.mobile.domain.cloudinfrastructure.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

@Keep
class BackupPermissionLink(
    @field:c_2("link")
    val link: String
)
