package app.backup.model3

import java.net.URI

/**
 * File size, name and duration are nullable; date taken is a non-null Long.
 */
interface MediaItem : Identifiable {
    val id: String
    fun getFileSize(): Long?
    fun getFileName(): String?
    fun getThumbnailUri(): URI
    fun getContentUri(): URI
    fun getMediaKind(): MediaKind
    fun getMimeType(): String
    fun getDateTaken(): Long
    fun getDuration(): Long?
}
