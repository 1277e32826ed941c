/*
 * Describes one desktop file; each SerializedName repeats its property name, so the JSON keys stay
 * fixed even if the properties are renamed.
 */
package com.ralrorel.mobile.domain.desktop.entity

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class DesktopFileEntity(
        @SerializedName("url") val url: String,
        @SerializedName("id") val id: String,
        @SerializedName("lastChange") val lastChange: String,
        @SerializedName("size") val size: Long,
        @SerializedName("name") val name: String,
        @SerializedName("type") val type: String
)
