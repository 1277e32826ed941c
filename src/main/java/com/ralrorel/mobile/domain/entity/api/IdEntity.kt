/*
 * Wraps one string id that Gson reads from the id key.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName as c_2

@Keep
class IdEntity (
    @c_2("id")
    val id: String
)
