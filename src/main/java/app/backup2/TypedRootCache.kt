/*
 * Specializes the root cache for account-keyed roots: the account is read from the item's parent
 * path and serialized to JSON as the root body.
 */
package app.backup2

import app.wrm.api.ResourceApi
import com.ralrorel.mobile.domain.serialization.wrm.Account2
import com.ralrorel.mobile.domain.serialization.wrm.accountFromParentPath
import com.ralrorel.mobile.domain.serialization.wrm.toJson
import java.net.URI

internal abstract class TypedRootCache<T>(
  backupApi: ResourceApi,
  resourceTypeUri: URI
) : ResourceRootCache<Account2, T>(backupApi, resourceTypeUri) {
  override fun toRootKey(itemParentPath: List<String>) =
    accountFromParentPath(itemParentPath)

  override fun toRootPath(resourceTypeRoot: Account2) = toJson(resourceTypeRoot)
}
