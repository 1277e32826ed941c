/*
 * Caches contact roots per account; each created root entity yields contacts and groups links,
 * both resolved against the resource type URI.
 */
package app.backup2

import app.wrm.api.ResourceApi
import com.ralrorel.mobile.domain.wrm.entity.BareResourceEntity
import java.net.URI

internal class ContactsRootCache(backupApi: ResourceApi, resourceTypeUri: URI) :
  TypedRootCache<ContactAccountLinks>(backupApi, resourceTypeUri) {
  override fun parseRootInfo(entity: BareResourceEntity) = ContactAccountLinks(
    resourceTypeUri.resolve(entity["contacts"]),
    resourceTypeUri.resolve(entity["groups"])
  )
}
