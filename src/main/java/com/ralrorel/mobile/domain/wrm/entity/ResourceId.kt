/*
 * Wraps an optional id whose string form is the id, or empty when null.
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep

@Keep
class ResourceId(
    val id: String? = null,
) {

    override fun toString(): String {
        return id.orEmpty()
    }

}
