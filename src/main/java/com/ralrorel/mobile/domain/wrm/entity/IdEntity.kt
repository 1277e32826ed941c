/*
 * Wraps a nullable id that Gson serializes under the JSON key "id".
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class IdEntity(@SerializedName("id") val id: String? = null)
{
}
