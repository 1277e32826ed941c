/*
 * Base for server entities with an id, a self link and a named links map filled by a custom Gson
 * adapter; links are looked up by name or resolved against a parent URL.
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep
import app.network.converter.SentinelField
import com.ralrorel.mobile.domain.wrm.backup.WrmBackupException
import com.ralrorel.mobile.domain.wrm.entity.deserializer.LinksDeserializer
import com.google.gson.annotations.JsonAdapter
import java.net.URI

@Keep
open class RemoteEntity(

    @SentinelField
    val id: String = "",

    @SentinelField(sentinelValue = "<missing>")
    val link: String = "<missing>",

    @JsonAdapter(LinksDeserializer::class)
    val links: Map<String, String> = emptyMap(),

    ) {

    operator fun get(name: String): String {
        // When name is absent, this throws WrmBackupException naming the key and listing every
        // known link.
        return links[name] ?: throw WrmBackupException("Can't find link: '$name' in :$links")
    }

    fun resolveLinks(parentUrl: URI): Map<String, URI> {
        return links.mapValues { parentUrl.resolve(it.value).normalize() }
    }
}
