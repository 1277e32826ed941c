/*
 * Resolves an entity's body link against its parent URL and maps numeric media kind codes to
 * MediaKind.
 */
package app.remote

import com.ralrorel.mobile.domain.wrm.entity.RemoteResourceEntity
import app.backup.model3.MediaKind
import java.net.URI

fun linkFor(entity: RemoteResourceEntity, parentUrl: URI, map: Map<String, String>?): URI? = bodyLink(entity, parentUrl, map)

fun mediaKindOf(kind: Int?): MediaKind = kindOf(kind)

private fun bodyLink(entity: RemoteResourceEntity, parentUrl: URI, links: Map<String, String>?): URI? {
    // Returns null when the map is null or lacks a body key.
    val bodyLink = links?.get("body") ?: return null
    // For a deleted entity, the fragment and query are dropped first, so ...x?a=1#f becomes
    // ...x?show_deleted=true.
    val resolved = parentUrl.resolve(bodyLink)
    // Deleted entities are requested with show_deleted=true as the query of the body link.
    return if (entity.deleted) URI(resolved.toString().substringBefore('#').substringBefore('?') + "?show_deleted=true") else resolved
}

private fun kindOf(id: Int?): MediaKind =
    when (id) {
        2 -> MediaKind.VIDEOS
        else -> MediaKind.PHOTOS
    }
