package app.media2

import android.content.Context
import android.provider.MediaStore
import analysis.ResourceType
import com.ralrorel.mobile.providers.util.ResourceRetrievalException
import app.database.cursor.CloseableIterator
import app.database.cursor.ResourceLoader
import app.database.cursor.buildInClause
import app.backup.model3.MediaKind

/**
 * A [ResourceLoader] for photo resources: the images of the external volume, identified by their
 * file path, as [VideoResourceProvider] does for videos.
 */
object PhotoMediaSource : ResourceLoader<String, MediaStoreItem>() {
    override fun createSaveAction() = ResourceType.PHOTO

    /**
     * Keeps each IN clause within 999 bound arguments, the traditional SQLite limit.
     */
    override val batchSize: Int = 999

    private val dataProjection = arrayOf(MediaStore.Images.Media.DATA)

    @Throws(ResourceRetrievalException::class)
    override fun loadAll(context: Context): CloseableIterator<MediaStoreItem> =
        context.queryMedia(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaKind.PHOTOS,
            defaultProjection,
            null
        )

    @Throws(ResourceRetrievalException::class)
    override fun loadByIds(context: Context, ids: Set<String>?): CloseableIterator<MediaStoreItem> =
        context.queryMedia(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaKind.PHOTOS,
            projectionWithMimeType,
            // No ids select every image.
            if (ids.isNullOrEmpty()) null else buildInClause(MediaStore.Images.Media.DATA, ids.size),
            *(ids?.toTypedArray() ?: emptyArray())
        )

    /**
     * The id is a file path; any other type throws ClassCastException.
     */
    override fun existsOnDevice(context: Context, id: Any): Boolean =
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            dataProjection,
            "${MediaStore.Images.Media.DATA} = ?",
            arrayOf(id as String),
            null
        )?.use { it.moveToFirst() } ?: false
}
