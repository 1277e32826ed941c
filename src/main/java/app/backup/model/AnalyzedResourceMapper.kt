/*
 * Maps analyzed items into storage models for one destination. toResourceEntity turns an AddedItem
 * into an ADDED_OR_CHANGED ResourceEntity and a DeletedItem into a DELETED one. toBackupItems
 * expands an AddedItem's unstructured data into BackupItem rows under a parent id supplied by the
 * caller, and toItem picks the row shape for each content kind.
 */
package app.backup.model

import analysis.ChangeType
import app.archive.ArchivePathCodec
import items.AddedItem
import items.BaseItem
import items.DeletedItem
import items.SizedContent
import items.StringContent
import items.UriContent

fun toResourceEntity(destinationItemId: String, analyzedResource: BaseItem<*>): ResourceEntity = when (analyzedResource) {
    is AddedItem -> {
        ResourceEntity(
            id = 0,
            destinationItemId = destinationItemId,
            resourceId = analyzedResource.id.toString(),
            type = analyzedResource.type,
            state = ChangeType.ADDED_OR_CHANGED,
            parentPath = ArchivePathCodec.joinPath(analyzedResource.parentPath),
            hash = analyzedResource.hash,
            resourceData = analyzedResource.resourceData,
        )
    }
    is DeletedItem -> {
        // A deletion keeps only the server item id, so hash, parent path and resource data stay
        // null.
        ResourceEntity(
            id = 0,
            destinationItemId = destinationItemId,
            resourceId = analyzedResource.id.toString(),
            type = analyzedResource.type,
            state = ChangeType.DELETED,
            serverItemId = analyzedResource.serverItemId,
        )
    }
}

fun toBackupItems(analyzedResource: BaseItem<*>, id: Long): List<BackupItem> = when (analyzedResource) {
    is AddedItem -> {
        analyzedResource
            .unstructuredData
            .map { toItem(it, id) }
    }
    is DeletedItem -> {
        // Deleted items have no content to upload, so they produce an empty list.
        listOf()
    }
}

/**
 * StringContent stores its text directly with typeId 2. UriContent stores its URI as a string with
 * typeId 1 and also carries its type and chunked-upload flag.
 */
private fun toItem(data: SizedContent, parentId: Long): BackupItem {
    return when (data) {
        is StringContent -> {
            BackupItem(
                parentId = parentId,
                typeId = 2,
                data = data.data,
                size = data.size,
            )
        }
        is UriContent -> {
            BackupItem(
                parentId = parentId,
                typeId = 1,
                data = data.uri.toString(),
                size = data.size,
                type = data.type,
                uploadAsChunks = data.uploadAsChunks,
            )
        }
    }
}
