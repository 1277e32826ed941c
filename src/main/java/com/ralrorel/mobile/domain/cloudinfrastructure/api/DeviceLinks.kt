/*
 * Groups a required BackupPermissionLink under the key backupPermission with a plain, required
 * link string.
 */
package com.ralrorel.mobile.domain.cloudinfrastructure.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

@Keep
class DeviceLinks(
    @field:c_2("backupPermission")
    val backupPermissionLink: BackupPermissionLink,
    @field:c_2("link")
    val link: String
)
