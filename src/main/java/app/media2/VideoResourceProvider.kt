/*
 * Loads video entries from the MediaStore external video collection and checks whether a given
 * file path is recorded there. Both loaders go through queryMedia with the VIDEOS kind: loadAll
 * queries without a filter, and loadByIds filters on the DATA (file path) column. existsForPath
 * runs its own query and reuses one shared argument array, so its calls are serialized on that
 * array.
 */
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
 * A [ResourceLoader] for video resources.
 */
object VideoResourceProvider : ResourceLoader<String, MediaStoreItem>() {
    // ========================================================================
    // Constants
    // ========================================================================
    override fun createSaveAction() = ResourceType.VIDEO

    /**
     * Exposed through batchSize, so callers can split id sets into chunks of at most 999 before
     * calling loadByIds.
     */
    private val maxIdsPerQuery = 999
    private val dataProjection = arrayOf(MediaStore.Video.Media.DATA)
    /**
     * Single-element argument array shared by all existsForPath calls; it is only written while
     * its own monitor is held.
     */
    private val idArgs = arrayOf("")

    // ========================================================================
    // Public methods
    // ========================================================================
    override val batchSize: Int
        get() = maxIdsPerQuery

    @Throws(ResourceRetrievalException::class)
    override fun loadAll(context: Context): CloseableIterator<MediaStoreItem> =
        context.queryMedia(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            MediaKind.VIDEOS,
            defaultProjection,
            null
        )

    /**
     * Unlike loadAll, this uses projectionWithMimeType instead of defaultProjection.
     */
    @Throws(ResourceRetrievalException::class)
    override fun loadByIds(
        context: Context,
        ids: Set<String>?
    ): CloseableIterator<MediaStoreItem> = context.queryMedia(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        MediaKind.VIDEOS,
        projectionWithMimeType,
        if (ids.isNullOrEmpty()) {
            // A null or empty id set gives no selection and no arguments, so every video is
            // returned rather than none.
            null
        } else {
            // The ids are spread below as selection arguments in the set's iteration order, one
            // per entry in the IN clause built for ids.size.
            buildInClause(
                MediaStore.Files.FileColumns.DATA,
                ids.size
            )
        },
        *(ids?.toTypedArray() ?: emptyArray())
    )

    override fun existsOnDevice(context: Context, id: Any): Boolean {
        // A non-String id fails here with a ClassCastException.
        return existsForPath(context, id as String)
    }

    fun existsForPath(context: Context, id: String): Boolean {
        val query = "${MediaStore.Video.Media.DATA} = ?"
        // The lock keeps another thread from overwriting idArgs[0] between this write and the
        // query reading it.
        return synchronized(idArgs) {
            idArgs[0] = id
            // A null cursor yields false; otherwise moveToFirst is true only if at least one row
            // matches the path.
            context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                dataProjection,
                query,
                idArgs,
                "${MediaStore.Video.Media.DATA} DESC"
            )?.use { it.moveToFirst() } ?: false
        }
    }
}
