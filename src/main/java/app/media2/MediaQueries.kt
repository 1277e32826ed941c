package app.media2

import android.content.ContentUris
import android.content.Context
import android.content.Entity
import android.net.Uri
import android.provider.MediaStore
import app.backup.model3.MediaKind
import app.database.cursor.CloseableIterator
import app.database.cursor.EntityRowIterator
import com.ralrorel.mobile.providers.util.ResourceRetrievalException

/**
 * The columns a media listing reads: the id, the file path, the dates and the size, which are the
 * columns [CursorEntityIterator] copies.
 */
val defaultProjection: Array<String> = arrayOf(
    MediaStore.MediaColumns._ID,
    MediaStore.MediaColumns.DATA,
    MediaStore.MediaColumns.DATE_ADDED,
    MediaStore.MediaColumns.DATE_MODIFIED,
    MediaStore.MediaColumns.SIZE
)

/**
 * [defaultProjection] plus the MIME type, for items that are about to be sent.
 */
val projectionWithMimeType: Array<String> = defaultProjection + MediaStore.MediaColumns.MIME_TYPE

/**
 * Lists the media of [uri] that match [selection] as [MediaStoreItem]s of [kind], each with the
 * storage root its file lies under and its own content URI. Rows whose file lies under no root the
 * app can reach are skipped. The returned iterator owns the cursor and must be closed.
 */
@Throws(ResourceRetrievalException::class)
fun Context.queryMedia(
    uri: Uri,
    kind: MediaKind,
    projection: Array<String>,
    selection: String?,
    vararg selectionArgs: String
): CloseableIterator<MediaStoreItem> {
    val cursor = contentResolver.query(uri, projection, selection, selectionArgs, null)
        ?: throw ResourceRetrievalException("The cursor returned when loading the media was null")
    val context = this

    return object : EntityRowIterator<MediaStoreItem>(EntityIterators.createEntityIterator(cursor)) {
        override val count: Int by lazy { cursor.count }

        override fun convert(entity: Entity): MediaStoreItem? {
            val values = entity.entityValues
            val path = values.getAsString(MediaStore.MediaColumns.DATA) ?: return null
            val root = findRoot(context, path) ?: return null
            val id = values.getAsLong(MediaStore.MediaColumns._ID)
            return MediaStoreItem(values, kind, root, ContentUris.withAppendedId(uri, id))
        }
    }
}
