/*
 * Base for report entities with a commit flag, id, self link and named links.
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep
import java.net.URI

@Keep
open class ReportRemoteEntity(

    val committed: Boolean = false,

    val id: String = "",

    val link: String = "",

    val links: Map<String, String> = emptyMap()
) {

    operator fun get(name: String): String {
        // A missing name throws a plain Exception listing all links.
        return links[name] ?: throw Exception("Can't find link: '$name' in :$links")
    }

    /**
     * True only when both the self link and links map are empty, as after default construction.
     */
    val isEmpty: Boolean
        get() {
            return link.isEmpty() && links.isEmpty()
        }

    fun resolveLinks(parentUrl: URI): Map<String, URI> {
        return links.mapValues { parentUrl.resolve(it.value).normalize() }
    }
}
