/*
 * Wraps one resource kind from a backup as a selectable list entry, along with its size and date,
 * and disables it when the kind has no resource types.
 */
package app.providers

import restore.AnalysisItem
import app.backup.model3.ItemId
import app.model.ResourceKind
import app.selection.SelectableItem

class ResourceItem(
	backupObjectId: ItemId,
	resourceKind: ResourceKind,
	size: Long?,
	date: String?,
) : SelectableItem(restorable = AnalysisItem(backupObjectId, resourceKind)) {

	val resourceKind: ResourceKind
	private val size: Long?
	private val date: String?

	init {
		this.resourceKind = resourceKind
		this.size = size
		this.date = date
		// Kinds without any resource types cannot be enabled
		isDisabled = isDisabled || hasNoResourceTypes()
	}

	fun hasNoResourceTypes(): Boolean {
		return resourceKind.resourceTypes.isEmpty()
	}

	/**
	 * Returns the kind's name, which is what appears when a list of items is logged.
	 */
	override fun toString(): String {
		return resourceKind.name
	}
}
