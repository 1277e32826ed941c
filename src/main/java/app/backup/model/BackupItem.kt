package app.backup.model

import android.net.Uri
import items.ContentKind
import items.SizedContent
import items.StringContent
import items.UriContent

/**
 * BackupItem containing the id of the database, typeId, data and optionally type. It is
 * transformed into [SizedContent] by [createRequest].
 */
class BackupItem(
    val id: Long = 0,
    val parentId: Long = 0,
    val typeId: Int,
    val data: String,
    val type: ContentKind? = null,
    val size: Long,
    val uploadAsChunks: Boolean = false,
) {

  /** Creates a [SizedContent] object from the local data. */
  fun createRequest(): SizedContent =
      when (typeId) {
        // Type id 1 needs a non-null type, otherwise it throws; data is parsed as a Uri.
        1 -> UriContent(type!!, Uri.parse(data), size, uploadAsChunks)
        // Type id 2 sends data as a plain string, ignoring type, size and chunk flag.
        2 -> StringContent(data)
        else -> throw AssertionError("Unknown type id $typeId")
      }
}
