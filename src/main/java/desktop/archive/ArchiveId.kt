/*
 * Defines the archive-level key type used to look up archives.
 */
package desktop.archive

data class ArchiveId(val archiveId: String) : ResourceId2()
