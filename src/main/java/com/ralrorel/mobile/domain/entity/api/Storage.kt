/*
 * Identifies a storage by name, uuid and numeric id, each of which is null when absent.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName as c_2

@Keep
class Storage(
    @c_2("name")
    val name: String? = null,

    @c_2("uuid")
    val uuid: String? = null,

    @c_2("id")
    val id: Int? = null
)
