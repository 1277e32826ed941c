/*
 * Carries an optional shard value that Gson reads from the ams_shard key; null when missing.
 */
package com.ralrorel.mobile.domain.cloudinfrastructure.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class TenantInfo(
        @SerializedName("ams_shard")
        val amsShard: String? = null
)
