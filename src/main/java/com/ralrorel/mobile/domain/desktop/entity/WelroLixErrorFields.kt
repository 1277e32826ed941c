/*
 * Names the resource an error refers to, read by Gson from the resource_id and resource_type keys.
 */
package com.ralrorel.mobile.domain.desktop.entity

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class WelroLixErrorFields(
        @SerializedName("resource_id") val resourceId: String,
        @SerializedName("resource_type") val resourceType: String)
