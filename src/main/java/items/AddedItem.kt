/*
 * Describes a resource that analysis found to be new, with its parent path, hash, serialized data
 * and attached sized content.
 */
package items

import analysis.ResourceType

class AddedItem<T>(id: T,
                   type: ResourceType,
                   val parentPath: List<String>,
                   val hash: Long,
                   val resourceData: String,
                   val unstructuredData: List<SizedContent> = emptyList()) : BaseItem<T>(id, type) {

    /**
     * Computed once on first read. For example, 10 characters of data plus content of size 100
     * gives 110.
     */
    val totalSize: Long by lazy {
        resourceData.length.toLong() + unstructuredData.sumOf { it.size }
    }

    override fun toString() = super.toString() + " (added, hash: $hash)"
}
