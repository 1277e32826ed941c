package com.ralrorel.mobile.domain.restore

import app.backup.model3.ItemId
import app.model.ResourceKind
import restore.RestorableItem
import java.io.Serializable

/**
 * One backed-up object of the repository (a contact, a calendar, a message thread) selected for a
 * restore of its own, with the kind it belongs to.
 */
data class RestorableRepositoryObject(val repositoryObject: ItemId, val resourceKind: ResourceKind) :
    RestorableItem, Serializable {
    override fun kind(): ResourceKind = resourceKind
}
