/*
 * Sealed root that gives every analyzed item an id and resource type.
 */
package items

import analysis.ResourceType

sealed class BaseItem<T>(val id: T, val type: ResourceType) {
    override fun toString() = "Analyzed ${type.name} resource $id"
}
