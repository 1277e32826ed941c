package app.backup.model3

import java.net.URI

/**
 * File size, name, thumbnail, MIME type and dates are nullable.
 */
interface MediaItem : Identifiable {
    val id: String
    val fileSize: Long?
    val fileName: String?
    val thumbnailUri: URI?
    val contentUri: URI
    val mediaKind: MediaKind
    val mimeType: String?
    val dateTaken: Long?
    val dateModified: Long?
}
