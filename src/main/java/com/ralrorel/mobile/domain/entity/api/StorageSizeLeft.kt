/*
 * Reads the remaining size from the camelCase key sizeLeft as a Long.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName as c_2

@Keep
class StorageSizeLeft(
    @c_2("sizeLeft")
    val sizeLeft: Long
)
