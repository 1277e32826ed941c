/*
 * Defines a key that identifies an entry by its archive, backup, parent and own id.
 */
package desktop.archive

data class ObjectId(val archiveId: String, val backupId: String, val parentId: String, val objectId: String) : ResourceId2()
