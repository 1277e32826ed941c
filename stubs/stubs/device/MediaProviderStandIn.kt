// Stand-in for the phone's MediaStore provider (authority media), which Robolectric has only in part (its
// FakeMediaProvider has no thumbnails tables, refuses _data and leaves _size unset after a write; DeviceProviders
// puts this one in its place). The index of images and videos (and their old-style thumbnails) is kept in SQLite
// (files/device-providers/media.db); the media files themselves lie where their _data column says, on the emulated
// external storage (Environment.getExternalStorageDirectory()), as on a phone. An item inserted without _data gets a
// file under <relative_path>/<_display_name> there (Pictures/ or Movies/ by default); size, dates, bucket, MIME type
// and the EXIF orientation, dimensions and date taken are read from the file on insert, on scan and after a write
// through the provider. Deleting an item deletes its file and thumbnails, as on a phone.
//
// URIs (volume external, external_primary or internal): <volume>/images/media[/#], <volume>/video/media[/#],
// <volume>/file[/#], <volume>/images/thumbnails[/#], <volume>/video/thumbnails[/#]; openFile on items and thumbnails;
// a thumbnail-sized open (ContentResolver.EXTRA_SIZE) of an item gives its stored mini thumbnail (an image: itself);
// call("scan_file") with Intent.EXTRA_STREAM = a file:// Uri indexes that file, as MediaStore.scanFile does.
package stubs.device

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.UriMatcher
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection
import java.util.Locale

class MediaProviderStandIn : SqliteStandInProvider("media.db") {

    private class Collection(val table: String, val mediaType: Int?, val path: String, val defaultFolder: String)

    private companion object {
        const val MEDIA_TYPE_IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        const val MEDIA_TYPE_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO

        val images = Collection("files", MEDIA_TYPE_IMAGE, "images/media", Environment.DIRECTORY_PICTURES)
        val videos = Collection("files", MEDIA_TYPE_VIDEO, "video/media", Environment.DIRECTORY_MOVIES)
        val files = Collection("files", null, "file", Environment.DIRECTORY_DOWNLOADS)
        val imageThumbnails = Collection("thumbnails", null, "images/thumbnails", Environment.DIRECTORY_DCIM + "/.thumbnails")
        val videoThumbnails = Collection("videothumbnails", null, "video/thumbnails", Environment.DIRECTORY_DCIM + "/.thumbnails")

        /** Matched codes: the collection's index times two, plus one for a URI that ends in a row id. */
        val collections = listOf(images, videos, files, imageThumbnails, videoThumbnails)
        val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            collections.forEachIndexed { i, c ->
                addURI(MediaStore.AUTHORITY, "*/${c.path}", i * 2)
                addURI(MediaStore.AUTHORITY, "*/${c.path}/#", i * 2 + 1)
            }
        }

        val mimeTypes = mapOf("jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
            "gif" to "image/gif", "webp" to "image/webp", "heic" to "image/heic", "heif" to "image/heif",
            "bmp" to "image/bmp", "dng" to "image/x-adobe-dng", "mp4" to "video/mp4", "m4v" to "video/mp4",
            "3gp" to "video/3gpp", "webm" to "video/webm", "mkv" to "video/x-matroska", "mov" to "video/quicktime",
            "avi" to "video/avi")
    }

    override val schema = listOf(
        "CREATE TABLE IF NOT EXISTS files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, " +
            "_size INTEGER, _display_name TEXT, title TEXT, mime_type TEXT, media_type INTEGER NOT NULL DEFAULT 0, " +
            "date_added INTEGER, date_modified INTEGER, datetaken INTEGER, width INTEGER, height INTEGER, " +
            "orientation INTEGER DEFAULT 0, duration INTEGER, resolution TEXT, description TEXT, " +
            "latitude DOUBLE, longitude DOUBLE, bucket_id INTEGER, bucket_display_name TEXT, relative_path TEXT, " +
            "volume_name TEXT, is_pending INTEGER NOT NULL DEFAULT 0, is_favorite INTEGER NOT NULL DEFAULT 0, " +
            "is_trashed INTEGER NOT NULL DEFAULT 0, owner_package_name TEXT)",
        "CREATE TABLE IF NOT EXISTS thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, " +
            "image_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)",
        "CREATE TABLE IF NOT EXISTS videothumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, " +
            "video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)",
    )

    /** Items written through openFile, with the (length, time) of their file when last read into the index. */
    private val written = mutableMapOf<Long, Pair<Long, Long>>()

    private val externalRoot: File get() = Environment.getExternalStorageDirectory()

    private fun collectionOf(uri: Uri): Pair<Collection, Long?> {
        val code = matcher.match(uri)
        require(code >= 0) { "Unknown URI $uri" }
        return collections[code / 2] to (if (code % 2 == 1) ContentUris.parseId(uri) else null)
    }

    private fun volumeOf(uri: Uri): String =
        if (uri.pathSegments[0] == MediaStore.VOLUME_INTERNAL) MediaStore.VOLUME_INTERNAL else MediaStore.VOLUME_EXTERNAL_PRIMARY

    /** The rows a URI names: its collection's media type, its volume and its row id. */
    private fun uriWhere(uri: Uri): String {
        val (collection, id) = collectionOf(uri)
        return listOfNotNull(
            collection.mediaType?.let { "media_type = $it" },
            if (collection.table != "files") null
            else if (volumeOf(uri) == MediaStore.VOLUME_INTERNAL) "volume_name = '${MediaStore.VOLUME_INTERNAL}'"
            else "volume_name IS NOT '${MediaStore.VOLUME_INTERNAL}'",
            id?.let { "_id = $it" },
        ).joinToString(" AND ").ifEmpty { "1" }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        refreshWritten()
        return select(uri, collectionOf(uri).first.table, projection, uriWhere(uri), emptyList(), selection, selectionArgs, sortOrder)
    }

    override fun getType(uri: Uri): String? {
        val (collection, id) = collectionOf(uri)
        if (id == null) return "vnd.android.cursor.dir/" + collection.path.substringBefore('/')
        if (collection.table != "files") return "image/jpeg"
        return queryString("SELECT mime_type FROM files WHERE _id = ?", id.toString())
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (collection, id) = collectionOf(uri)
        require(id == null) { "Cannot insert into $uri" }
        val row = values.copy()
        val newId = inTransaction {
            if (collection.table == "files") {
                collection.mediaType?.let { row.put("media_type", it) }
                row.put("volume_name", volumeOf(uri))
                if (!row.containsKey("owner_package_name")) row.put("owner_package_name", requireContext().packageName)
                val file = row.getAsString("_data")?.let(::File) ?: newFile(row, collection)
                fillFromFile(row, file, keepGiven = true)
                if (!row.containsKey("date_added")) row.put("date_added", System.currentTimeMillis() / 1000)
            } else if (row.getAsString("_data") == null) {
                val owner = row.getAsLong("image_id") ?: row.getAsLong("video_id") ?: System.currentTimeMillis()
                val folder = File(externalRoot, collection.defaultFolder).apply { mkdirs() }
                row.put("_data", unique(File(folder, "$owner.jpg")).apply { createNewFile() }.absolutePath)
            }
            db.insertOrThrow(collection.table, null, row)
        }
        val inserted = ContentUris.withAppendedId(uri, newId)
        notifyChange(uri, inserted)
        return inserted
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val table = collectionOf(uri).first.table
        val count = inTransaction {
            val ids = idsOf(table, uriWhere(uri), emptyList(), selection, selectionArgs)
            if (ids.isNotEmpty() && values != null && values.size() > 0) db.update(table, values, inList("_id", ids), null)
            ids.size
        }
        if (count > 0) notifyChange(uri)
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val table = collectionOf(uri).first.table
        val count = inTransaction {
            val ids = idsOf(table, uriWhere(uri), emptyList(), selection, selectionArgs)
            if (ids.isNotEmpty()) {
                if (table == "files") {
                    deleteRowsAndFiles("thumbnails", "image_id IN (${ids.joinToString(",")})")
                    deleteRowsAndFiles("videothumbnails", "video_id IN (${ids.joinToString(",")})")
                    synchronized(written) { ids.forEach { written.remove(it) } }
                }
                deleteRowsAndFiles(table, inList("_id", ids))
            }
            ids.size
        }
        if (count > 0) notifyChange(uri)
        return count
    }

    private fun deleteRowsAndFiles(table: String, where: String) {
        db.rawQuery("SELECT _data FROM $table WHERE $where", null).use {
            while (it.moveToNext()) it.getString(0)?.let { path -> File(path).delete() }
        }
        db.delete(table, where, null)
    }

    // ---------------------------------------------------------------------------------------------------------
    // Files
    // ---------------------------------------------------------------------------------------------------------

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val (collection, id) = collectionOf(uri)
        if (id == null) throw FileNotFoundException("Not a file: $uri")
        val path = queryString("SELECT _data FROM ${collection.table} WHERE _id = ?", id.toString())
            ?: throw FileNotFoundException("No item at $uri")
        val file = File(path)
        val modeBits = ParcelFileDescriptor.parseMode(mode)
        if (modeBits and ParcelFileDescriptor.MODE_WRITE_ONLY != 0 || modeBits and ParcelFileDescriptor.MODE_READ_WRITE != 0) {
            file.parentFile?.mkdirs()
            if (collection.table == "files") synchronized(written) { written[id] = -1L to -1L }
        } else if (!file.isFile) {
            throw FileNotFoundException("No file $path for $uri")
        }
        return ParcelFileDescriptor.open(file, modeBits)
    }

    /** A thumbnail-sized open (EXTRA_SIZE) of an item gives its stored mini thumbnail, or an image itself. */
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        val (collection, id) = collectionOf(uri)
        if (opts?.containsKey(ContentResolver.EXTRA_SIZE) != true || id == null || collection.table != "files") {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts)
        }
        val video = queryLongs("SELECT media_type FROM files WHERE _id = ?", id.toString()).firstOrNull() == MEDIA_TYPE_VIDEO.toLong()
        val thumbnail = if (video) {
            queryString("SELECT _data FROM videothumbnails WHERE video_id = ? AND kind = ${MediaStore.Video.Thumbnails.MINI_KIND}", id.toString())
        } else {
            queryString("SELECT _data FROM thumbnails WHERE image_id = ? AND kind = ${MediaStore.Images.Thumbnails.MINI_KIND}", id.toString())
                ?: queryString("SELECT _data FROM files WHERE _id = ?", id.toString())
        }?.let(::File)?.takeIf { it.isFile } ?: throw FileNotFoundException("No thumbnail for $uri")
        return AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY), 0, thumbnail.length())
    }

    /** "scan_file" indexes the file named by Intent.EXTRA_STREAM (a file:// Uri) and returns its item Uri there. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "scan_file") return super.call(method, arg, extras)
        @Suppress("DEPRECATION")
        val file = File((extras?.getParcelable<Uri>(Intent.EXTRA_STREAM) ?: throw IllegalArgumentException("No file to scan")).path!!)
        val mime = mimeTypeOf(file.name)
        val collection = when {
            mime?.startsWith("image/") == true -> images
            mime?.startsWith("video/") == true -> videos
            else -> files
        }
        val collectionUri = Uri.parse("content://${MediaStore.AUTHORITY}/${MediaStore.VOLUME_EXTERNAL}/${collection.path}")
        val existing = queryLongs("SELECT _id FROM files WHERE _data = ?", file.absolutePath).firstOrNull()
        val itemUri = when {
            !file.isFile -> {
                existing?.let { delete(ContentUris.withAppendedId(collectionUri, it), null, null) }
                null
            }
            existing != null -> {
                refresh(existing, file)
                ContentUris.withAppendedId(collectionUri, existing).also { notifyChange(it) }
            }
            else -> insert(collectionUri, ContentValues().apply { put("_data", file.absolutePath) })
        }
        return Bundle().apply { putParcelable(Intent.EXTRA_STREAM, itemUri) }
    }

    /** A new, unused file for an item inserted without _data: <relative_path>/<_display_name> on external storage. */
    private fun newFile(row: ContentValues, collection: Collection): File {
        val relativePath = row.getAsString("relative_path")?.trim('/') ?: collection.defaultFolder
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(row.getAsString("mime_type"))
            ?: mimeTypes.entries.firstOrNull { it.value == row.getAsString("mime_type") }?.key
        val name = row.getAsString("_display_name")
            ?: (System.currentTimeMillis().toString() + (extension?.let { ".$it" } ?: ""))
        val folder = File(externalRoot, relativePath).apply { mkdirs() }
        val file = unique(File(folder, name))
        file.createNewFile()
        row.put("_data", file.absolutePath)
        return file
    }

    /** [file], or "name (1).ext", "name (2).ext" ... when a file or an item already has that path. */
    private fun unique(file: File): File {
        var candidate = file
        var n = 1
        while (candidate.exists() || queryString("SELECT _id FROM files WHERE _data = ?", candidate.absolutePath) != null) {
            candidate = File(file.parentFile, "${file.nameWithoutExtension} (${n++})" +
                (file.extension.takeIf { it.isNotEmpty() }?.let { ".$it" } ?: ""))
        }
        return candidate
    }

    /** Fills the columns read from [file] and its place; with [keepGiven], values already in [row] stay. */
    private fun fillFromFile(row: ContentValues, file: File, keepGiven: Boolean) {
        fun put(key: String, value: Any?) {
            if (value == null || (keepGiven && row.containsKey(key))) return
            when (value) {
                is Long -> row.put(key, value)
                is Int -> row.put(key, value)
                else -> row.put(key, value.toString())
            }
        }
        put("_display_name", file.name)
        put("title", file.nameWithoutExtension)
        put("mime_type", mimeTypeOf(file.name))
        if (row.getAsInteger("media_type") == null || row.getAsInteger("media_type") == 0) {
            val mime = row.getAsString("mime_type").orEmpty()
            row.put("media_type", if (mime.startsWith("image/")) MEDIA_TYPE_IMAGE else if (mime.startsWith("video/")) MEDIA_TYPE_VIDEO else 0)
        }
        file.parentFile?.let { parent ->
            put("bucket_id", parent.absolutePath.lowercase(Locale.ROOT).hashCode().toLong())
            put("bucket_display_name", parent.name)
            put("relative_path", parent.relativeToOrNull(externalRoot)?.path?.let { if (it.isEmpty()) "" else "$it/" })
        }
        if (file.isFile) {
            put("_size", file.length())
            put("date_modified", file.lastModified() / 1000)
            if (row.getAsInteger("media_type") == MEDIA_TYPE_IMAGE && file.length() > 0) {
                runCatching { ExifInterface(file) }.getOrNull()?.let { exif ->
                    put("orientation", exif.rotationDegrees)
                    exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0).takeIf { it > 0 }?.let { put("width", it) }
                    exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0).takeIf { it > 0 }?.let { put("height", it) }
                    put("datetaken", exif.dateTimeOriginal ?: exif.dateTime)
                }
            }
        }
    }

    private fun mimeTypeOf(name: String): String? {
        val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: mimeTypes[extension] ?: URLConnection.guessContentTypeFromName(name)
    }

    /** Reads again into the index the files of items written through openFile since their file last changed. */
    private fun refreshWritten() {
        val stale = synchronized(written) {
            written.entries.mapNotNull { (id, seen) ->
                val file = queryString("SELECT _data FROM files WHERE _id = ?", id.toString())?.let(::File) ?: return@mapNotNull null
                (id to file).takeIf { seen != (file.length() to file.lastModified()) }
            }
        }
        stale.forEach { (id, file) -> refresh(id, file) }
    }

    private fun refresh(id: Long, file: File) {
        val row = ContentValues().apply {
            put("media_type", queryLongs("SELECT media_type FROM files WHERE _id = ?", id.toString()).firstOrNull()?.toInt() ?: 0)
            put("mime_type", queryString("SELECT mime_type FROM files WHERE _id = ?", id.toString()))
        }
        val known = ContentValues(row)
        fillFromFile(row, file, keepGiven = false)
        listOf("_display_name", "title", "bucket_id", "bucket_display_name", "relative_path").forEach(row::remove)
        if (known.getAsString("mime_type") != null) row.remove("mime_type")
        db.update("files", row, "_id = ?", arrayOf(id.toString()))
        synchronized(written) { if (written.containsKey(id)) written[id] = file.length() to file.lastModified() }
    }
}
