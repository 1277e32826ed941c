/*
 * Lazily creates one server resource per distinct root and caches its parsed links; subclasses
 * supply how a parent path maps to a root key, its JSON body and the parsed result.
 */
package app.backup2

import app.destination.cloud.executeForBody
import app.wrm.api.ResourceApi
import com.ralrorel.mobile.domain.wrm.entity.BareResourceEntity
import java.net.URI

internal abstract class ResourceRootCache<ResourceTypeRootT, RootInfoT>(
    private val backupApi: ResourceApi,
    protected val resourceTypeUri: URI
) {
  /**
   * Keys compare by equals and hashCode, so equal roots share one server resource.
   */
  private val roots = HashMap<ResourceTypeRootT, RootInfoT>()

  abstract fun toRootKey(itemParentPath: List<String>): ResourceTypeRootT

  abstract fun toRootPath(resourceTypeRoot: ResourceTypeRootT): String

  abstract fun parseRootInfo(entity: BareResourceEntity): RootInfoT

  // Resolves the root for the item, creating it on the server the first time it is seen.
  fun getRootInfo(itemParentPath: List<String>): RootInfoT {
    val root = toRootKey(itemParentPath)
    return roots.getOrPut(root) {
      val rootPath = toRootPath(root)
      parseRootInfo(backupApi.createResource(resourceTypeUri.toString(), rootPath).executeForBody())
    }
  }

  /**
   * Returns the live map itself, not a copy.
   */
  fun getRoots(): Map<ResourceTypeRootT, RootInfoT> = roots
}
