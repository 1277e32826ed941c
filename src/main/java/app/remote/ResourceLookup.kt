/*
 * Finds a resource by the id of one entity kind inside a ResourcePath. Each parameter set is tried
 * in turn through the caller's provider. If the path ends at that kind, the match itself is
 * returned; otherwise the match is asked for the deeper item. Any other ItemId, a path lacking the
 * kind, or no match gives null.
 */
package app.remote

import app.backup.model3.Identifiable
import app.backup.model3.ItemId
import app.backup.model3.ItemSource
import logging.Logger2

object ResourceLookup {
    val emptyPath = ResourcePath(emptyList(), null)

    fun <T : BaseResource, P> findResource(
        id: ItemId,
        searchedEntityType: EntityKind,
        refresh: Boolean,
        firstParamsToTry: P,
        vararg paramsToTry: P,
        resourceProvider: (P) -> Iterable<T>
    ): Identifiable? {
        if (id !is ResourcePath) return null
        val searchedId = id.getIdOfType(searchedEntityType) ?: return null

        // The sequence is lazy, so resourceProvider runs only until the first parameter set that
        // yields an element with the wanted id; later sets are never queried.
        var current = (sequenceOf(firstParamsToTry) + paramsToTry)
            .mapNotNull { params -> resourceProvider(params).firstOrNull { it.id == searchedId } }
            .firstOrNull()

        return if (current == null) {
            Logger2.log("Resource $id wasn't found when searching for $searchedEntityType with${if (refresh) "" else "out"} refreshing")
            null
        } else {
            @Suppress("IfThenToElvis")
            if (id.lastEntityType == searchedEntityType)
                current
            else
                (current as? ItemSource)?.getItem(id, refresh)
        }
    }
}
