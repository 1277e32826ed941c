package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep

/**
 * Every field is optional: links default to an empty map and the rest to null.
 */
@Keep
class Attachment(
    // Attachment contains verities of links, link with some name may be some byte content of attachment, for instance "body"
    val links: Map<String, String> = emptyMap(),
    val creationTime: Int? = null,
    val modificationTime: Int? = null,
    val size: Long? = null,
    val hash: String? = null
)
