/*
 * Holds an optional API base URL from the api_base_url key, null by default.
 */
package com.ralrorel.mobile.domain.cloudinfrastructure.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

@Keep
class BcPrefix(
    @field:c_2("api_base_url")
    val apiBaseUrl: String? = null
)
