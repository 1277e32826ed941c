/*
 * Extends RemoteEntity with four optional attachments: vcard, image, thumbnail and content. The
 * secondary constructor copies only id, link and links from an existing RemoteEntity and leaves
 * every attachment null.
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep

@Keep
open class BareResourceEntity(id: String = "", link: String = "", links: Map<String, String> = mapOf(),
                              val vcard: BareAttachment? = null,
                              val image: BareAttachment? = null,
                              val thumbnail: BareAttachment? = null,
                              val content: BareAttachment? = null
): RemoteEntity(id, link, links) {
    constructor(remoteEntity: RemoteEntity): this (id = remoteEntity.id, link = remoteEntity.link, links = remoteEntity.links)
}
