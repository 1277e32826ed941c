/*
 * Caches calendar roots per account, taking each root's calendars link from the created entity,
 * resolved against the resource type URI.
 */
package app.backup2

import app.wrm.api.ResourceApi
import com.ralrorel.mobile.domain.wrm.entity.BareResourceEntity
import java.net.URI

internal class CalendarRootCache(backupApi: ResourceApi, resourceTypeUri: URI) :
  TypedRootCache<URI>(backupApi, resourceTypeUri) {
  override fun parseRootInfo(entity: BareResourceEntity) = resourceTypeUri.resolve(entity["calendars"])
}
