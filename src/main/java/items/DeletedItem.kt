/*
 * Marks a resource as removed and keeps its server item id alongside the local id.
 */
package items

import analysis.ResourceType

class DeletedItem<T>(id: T, type: ResourceType, val serverItemId: String) : BaseItem<T>(id, type) {
    override fun toString() = super.toString() + " (deleted)"
}
