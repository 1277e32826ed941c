/*
 * Adds display name, modification tag, metadata and a deleted flag; the constructor passes only id
 * up, so link and links keep their defaults.
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep

@Keep
open class RemoteResourceEntity(

    id: String = "",

    val displayName: String? = null,

    val modificationTag: String? = null,

    val metadata: Map<String, Any>? = null,

    val deleted: Boolean = false

) : RemoteEntity(id)
