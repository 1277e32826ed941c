/*
 * Caches media roots keyed by the first part of a parsed parent path, creating each root from its
 * JSON and reading back its assets and folders links.
 */
package app.backup2

import app.media2.MediaRoot
import app.wrm.api.ResourceApi
import com.ralrorel.mobile.domain.serialization.wrm.MediaResourceMapper
import com.ralrorel.mobile.domain.wrm.entity.BareResourceEntity
import java.net.URI

internal class MediaRootCache(backupApi: ResourceApi, resourceTypeUri: URI) :
  ResourceRootCache<MediaRoot, MediaRootLinks>(backupApi, resourceTypeUri) {
  override fun toRootKey(itemParentPath: List<String>) = MediaResourceMapper.parseRootPath(itemParentPath).first

  override fun toRootPath(resourceTypeRoot: MediaRoot) = MediaResourceMapper.rootJson(resourceTypeRoot)

  /**
   * The entity's children link fills the folders field.
   */
  override fun parseRootInfo(entity: BareResourceEntity) = MediaRootLinks(
    resourceTypeUri.resolve(entity["assets"]),
    resourceTypeUri.resolve(entity["children"]))
}
