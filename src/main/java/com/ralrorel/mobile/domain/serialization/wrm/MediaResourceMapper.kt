/*
 * Converts MediaStore photo and video items into JSON cloud entries and transfer items, and
 * rebuilds MediaStoreItem objects from stored metadata during restore. On the way out,
 * toTransferItem calls splitResourcePath and toCloudEntry. toCloudEntry nests an
 * "android_specific" object under metadata, next to platformEntry and versionEntry. On the way
 * back, fromAndroidMetadata reads that object again, or hands off to fromIosMetadata when the
 * Platform key is "iOS". Folder ancestry travels as a list whose first two elements are the root's
 * primary flag and root path, which parseRootPath splits back off. Media roots themselves are
 * described by rootToEntry and rootJson.
 */
package com.ralrorel.mobile.domain.serialization.wrm

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import analysis.ResourceType
import com.ralrorel.mobile.domain.serialization.MissingKeyException
import com.ralrorel.mobile.domain.serialization.ParseException
import com.google.gson.Gson
import com.google.gson.JsonObject
import items.AddedItem
import items.ContentKind
import items.JsonMetadata
import items.UriContent
import items.formatDate
import items.getContentValues
import items.mapToJsonObject
import app.media2.MediaRoot
import app.media2.MediaStoreItem
import app.media2.mRawMimeTypes as rawMimeTypes
import app.backup.model3.FileContent
import app.backup.model3.MediaKind
import app.database.cursor.getChecksumString
import app.database.cursor.normalizeTimestamp
import java.io.File
import java.util.Calendar
import kotlin.concurrent.getOrSet

/**
 * Class for mapping MediaStore objects into different wrm-wrapped JSON representations
 */
object MediaResourceMapper {

    /**
     * Holds one Calendar per thread, created lazily by getOrSet, so concurrent toCloudEntry calls
     * never share a mutable Calendar and no new instance is needed for each timestamp.
     */
    private val calendarHolder = ThreadLocal<Calendar>()

    /**
     * The file name goes into DATA and its created time into DATE_MODIFIED. The kind is always
     * PHOTOS and the Uri is empty.
     */
    fun fromDesktopFile(root: MediaRoot, desktopFile: FileContent): MediaStoreItem {
        val data = ContentValues()
        data.put(MediaStore.MediaColumns.DATA, desktopFile.name)
        data.put(MediaStore.MediaColumns.DATE_MODIFIED, desktopFile.getCreatedTime())
        data.put(MediaStore.MediaColumns.SIZE, desktopFile.getSize())
        return MediaStoreItem(data, MediaKind.PHOTOS, root, Uri.EMPTY)
    }

    /**
     * Throws ParseException when displayName is null, because the item path is the root directory
     * resolved with that name. ModificationDate is divided by 1_000_000, so 5_000_000 becomes 5; a
     * missing or non-numeric value gives 0. SIZE is always written as 0.
     */
    private fun fromIosMetadata(metadata: Map<String, Any?>, type: MediaKind, displayName: String?, root: MediaRoot): MediaStoreItem {
        if (displayName == null)
            throw ParseException("Display name can't be null when restoring iOS media")
        val modificationDate = ((metadata["ModificationDate"] as? Number)?.toLong() ?: 0L) / 1_000_000
        val data = ContentValues()
        data.put(MediaStore.MediaColumns.DATA, root.directory.resolve(displayName).absolutePath)
        data.put(MediaStore.MediaColumns.DATE_MODIFIED, modificationDate)
        data.put(MediaStore.MediaColumns.SIZE, 0)
        return MediaStoreItem(data, type, root, Uri.EMPTY)
    }

    /**
     * The root is built from rootMetadata's android_specific path and is_primary, not from
     * defaultRoot, which is used only for iOS metadata. A missing key throws MissingKeyException
     * and a wrong type throws ParseException.
     */
    fun fromAndroidMetadata(metadata: Map<String, Any?>, rootMetadata: Map<String, Any?>, type: MediaKind, displayName: String?, modificationTime: Long?, defaultRoot: MediaRoot): MediaStoreItem {
        if (isIosMetadata(metadata))
            return fromIosMetadata(metadata, type, displayName, defaultRoot)
        val androidData = rootMetadata["android_specific"].requireMap()
        val rootPath = androidData["path"].requireType<String>("path")
        val isPrimary = androidData["is_primary"].requireType<Boolean>("is_primary")
        val root = MediaRoot(File(rootPath), isPrimary)
        val data = metadata.getContentValues("android_specific")
        // A missing "path" is fatal even when DATA is already present.
        val resourcePath = data.getAsString("path") ?: throw MissingKeyException("path")
        if (!data.keySet().contains(MediaStore.Images.Media.DATA))
            // The leading slash is stripped because File.resolve returns an absolute argument
            // unchanged. With root /storage/emulated/0 and path /DCIM/a.jpg, the result is
            // /storage/emulated/0/DCIM/a.jpg.
            data.put(MediaStore.Images.Media.DATA, root.directory.resolve(resourcePath.removePrefix("/")).absolutePath)
        // A stored DATE_MODIFIED takes priority over the modificationTime argument.
        if (!data.keySet().contains(MediaStore.Images.Media.DATE_MODIFIED) && modificationTime != null)
            data.put(MediaStore.Images.Media.DATE_MODIFIED, modificationTime)
        // Drops keys that toCloudEntry adds for the JSON form, so they are not written back as
        // content values.
        data.keySet().removeAll(listOf("resource_kind", "exif_orientation", "path"))
        return MediaStoreItem(data, type, root, Uri.EMPTY)
    }

    fun isIosMetadata(metadata: Map<String, Any?>): Boolean {
        return metadata["Platform"] == "iOS"
    }

    /**
     * Expects the layout built in toTransferItem: element 0 is the primary flag, element 1 is the
     * root path, and the rest are folders. Fewer than two elements throw. Any flag other than
     * "true" (ignoring case) gives false.
     */
    fun parseRootPath(parentPath: List<String>): Pair<MediaRoot, List<String>> {
        val isPrimary = parentPath[0].toBoolean()
        val rootRelativePath = parentPath[1]
        val root = MediaRoot(File(rootRelativePath), isPrimary)
        val otherPath = parentPath.drop(2)
        return root to otherPath
    }

    /**
     * android_specific starts from the item's own metadata and then gets the derived fields, so a
     * derived field overwrites a metadata key of the same name.
     */
    fun toCloudEntry(resource: MediaStoreItem): JsonMetadata {
        val (fullRootPath, resourcePath) = splitResourcePath(resource)

        // Set up metadata
        val mainResourceMetadata = JsonObject()
        mainResourceMetadata.addProperty(platformEntry.first, platformEntry.second)
        mainResourceMetadata.addProperty(versionEntry.first, versionEntry.second)

        val androidSpecific = resource.metadata.mapToJsonObject().apply {
            addProperty("resource_kind", when (resource.itemType) {
                MediaKind.PHOTOS -> "PHOTOS"
                MediaKind.VIDEOS -> "VIDEOS"
            })
            addProperty("exif_orientation", resource.exifOrientation)
            addProperty("path", resourcePath)
            addProperty("size", resource.size)
            addProperty("creation_time", resource.creationTime)
            addProperty("modification_time", resource.modificationTime)
        }
        mainResourceMetadata.add("android_specific", androidSpecific)

        // Main resource entry
        val mainMetadata = JsonObject().apply {
            addProperty("id", resource.path)
            // Falls back to the last path segment when displayName is null or empty.
            addProperty("displayName", resource.displayName.takeIf { !it.isNullOrEmpty() } ?: File(resource.path).name)
            addProperty("modificationTag", resource.version)
            add("metadata", mainResourceMetadata)
            addProperty("sourceID", fullRootPath)
            // Each timestamp goes through normalizeTimestamp with this thread's Calendar before
            // formatDate. Creation and modification time both fetch the same per-thread instance.
            addProperty("creationTime", formatDate(
                normalizeTimestamp(calendarHolder.getOrSet { Calendar.getInstance() }, resource.creationTime).timeInMillis))

            addProperty("modificationTime", formatDate(
                normalizeTimestamp(calendarHolder.getOrSet { Calendar.getInstance() }, resource.modificationTime).timeInMillis))
            addProperty("kind", when(resource.itemType) {
                MediaKind.PHOTOS -> 1
                MediaKind.VIDEOS -> 2
            })
            addProperty("mediaType", resource.mimeType)
            addProperty("hasChunks", resource.hasChunks)
            // modificationTime is scaled by 1_000_000, the inverse of the division in
            // fromIosMetadata. Only content is given a file and so a hash; the thumbnail gets
            // none.
            add("content", buildFileInfo(resource.modificationTime * 1_000_000, resource.size, File(resource.path)))
            add("thumbnail", buildFileInfo(resource.modificationTime * 1_000_000, resource.size, null))
        }

        return JsonMetadata(resource.id, mainMetadata, mainResourceMetadata)
    }

    /**
     * The directory string serves as both the entry id and the JsonMetadata id. The parent is the
     * fixed id "root".
     */
    fun rootToEntry(root: MediaRoot): JsonMetadata {
        val metadata = JsonObject().apply {
            addProperty(platformEntry.first, platformEntry.second)
            addProperty(versionEntry.first, versionEntry.second)
            add("android_specific", JsonObject().apply {
                addProperty("is_primary", root.isPrimary)
                addProperty("path", root.directory.absolutePath)
            })
        }
        val mainEntry = JsonObject().apply {
            addProperty("displayName", root.directory.name)
            addProperty("id", root.directory.toString())
            add("metadata", metadata)
            add("root", JsonObject().apply { addProperty("id", "root") })
        }
        return JsonMetadata(root.directory.toString(), mainEntry, metadata)
    }

    /**
     * Returns first part of resource's path ([MediaRoot.directory]), and the rest of path
     */
    private fun splitResourcePath(resource: MediaStoreItem): Pair<String, String> {
        // Requires resource.path to begin with the root's absolute path; a shorter path makes
        // substring throw. For root /a and path /a/b/c.jpg, the result is ("/a", "/b/c.jpg").
        val splitIndex = resource.root.directory.absolutePath.length
        val resourcePath = resource.path.substring(splitIndex)
        return resource.root.directory.absolutePath to resourcePath
    }

    /**
     * Maps the item's rotation in degrees to an EXIF orientation value
     */
    private val MediaStoreItem.exifOrientation: Int
        get() {
            // Only items whose MIME type is in rawMimeTypes report an orientation. Other items,
            // and rotations other than 0, 90, 180 and 270, give 0.
            if (mimeType in rawMimeTypes)
                return when (orientation) {
                    0 -> 1
                    90 -> 6
                    180 -> 3
                    270 -> 8
                    else -> 0
                }
            return 0
        }

    /**
     * Items larger than 4 MiB are sent in chunks
     */
    private val MediaStoreItem.hasChunks: Boolean
        get() = size > 4_194_304L

    /**
     * creationTime is always 0. The hash from getChecksumString is added only when a file is
     * passed.
     */
    private fun buildFileInfo(modificationTime: Long, size: Long, file: File?): JsonObject = JsonObject().apply {
        addProperty("creationTime", 0)
        addProperty("modificationTime", modificationTime)
        addProperty("size", size)
        file?.let { addProperty("hash", getChecksumString(it)) }
    }

    /**
     * Returns chunk metadata JSON with the chunk's offset and size.
     */
    fun chunkToJson(offset: Long, size: Int): String {
        // Creates a new Gson on each call.
        return Gson().toJson(ChunkEntity(offset, size))
    }

    /**
     * For internal path /DCIM/Camera/a.jpg on primary root /storage/emulated/0, pathSegments loses
     * the file name through dropLast. parentPath becomes ["true", "/storage/emulated/0", "DCIM",
     * "Camera"], the layout parseRootPath reads back.
     */
    fun toTransferItem(resource: MediaStoreItem): AddedItem<String> {
        val type = when(resource.itemType) {
            MediaKind.PHOTOS -> ResourceType.PHOTO
            MediaKind.VIDEOS -> ResourceType.VIDEO
        }
        val (fullPath, internalPath) = splitResourcePath(resource)
        val path = Uri.parse(internalPath).pathSegments
        val parentPath = listOf(resource.root.isPrimary.toString(), fullPath) + path.dropLast(1)
        val entry = toCloudEntry(resource)
        val contentKind = when (resource.itemType) {
            MediaKind.PHOTOS -> ContentKind.MEDIA_PHOTO
            MediaKind.VIDEOS -> ContentKind.MEDIA_VIDEO
        }
        // Adds one content entry per item, pointing at its Uri with its size and chunk flag.
        val contents = listOf(UriContent(contentKind, resource.uri, resource.size, resource.hasChunks))
        return AddedItem(resource.id, type, parentPath, resource.version, entry.toJsonString(), contents)
    }

    /** Returns folder resource JSON */
   fun buildFolderJson(id: String, parentId: String, sourceId: String): String {
        // The id doubles as the display name.
        val json = JsonObject()
        json.addProperty("displayName", id)
        json.addProperty("id", id)
        json.addProperty("parentID", parentId)
        json.addProperty("sourceID", sourceId)
        return json.toString()
    }

    fun rootJson(root: MediaRoot) = rootToEntry(root).toJsonString()

    @Suppress("UNCHECKED_CAST")
    private fun Any?.requireMap(): Map<String, Any?> {
        // Accepts any Map whose keys are all Strings; values are not checked. A non-map throws
        // ParseException, and a non-String key throws IllegalArgumentException.
        val map = this as? Map<*, *> ?: throw ParseException("Value is not a map: $this")
        if (map.keys.any { it !is String })
            throw IllegalArgumentException("One or more keys or values have invalid type")
        return map as Map<String, Any?>
    }

    private inline fun <reified T : Any> Any?.requireType(key: String): T {
        val value = this ?: throw MissingKeyException(key)
        // Long is special-cased so that a number stored as Int, such as 42, is widened to 42L
        // instead of failing the cast. Other numeric types, such as Double, still throw
        // ParseException.
        if (T::class == Long::class) {
            return (value as? Long) as? T
                ?: (value as? Int)?.toLong() as? T
                ?: throw ParseException("$key is not a number, was ${value.javaClass}")
        }
        return value as? T ?: throw ParseException("$key is not a ${T::class.java}, was ${value.javaClass}")
    }
}
