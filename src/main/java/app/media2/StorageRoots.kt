package app.media2

import android.content.Context
import android.net.Uri
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import logging.Logger2
import java.io.File
import java.io.IOException
import java.util.UUID

// Utilities to map some filesystem path to a specific [MediaRoot].
// Results are cached in memory; all access to the caches is guarded by [lock].

// ========================================================================
// Caches
// ========================================================================
private val rootsByFile = mutableMapOf<File, MediaRoot>()
private val rootsByVolume = mutableMapOf<StorageVolume, MediaRoot>()
private val searchCache = mutableMapOf<File, MediaRoot>()
private val ignoredPaths = mutableSetOf<File>()
private val lock = Any()


// ========================================================================
// Root detection methods
// ========================================================================
/**
 * Find the [MediaRoot] by which the provided absolute [path] is contained in.
 *
 * @return the root of the provided path, or null if none was found.
 */
@Throws(IOException::class)
fun findRoot(context: Context, path: String): MediaRoot? = synchronized(lock) {
    // Canonicalising resolves symlinks and ".." so the prefix checks below compare real locations.
    // This may throw IOException.
    val asFile = File(path).canonicalFile
    // Fast path: try to access the Android data locations
    val canonicalPath = asFile.absolutePath
    val roots = listRoots(context)
    val foundByPrefix = roots.firstOrNull {
        // Appending the separator stops a root like "/storage/emulated/0" from matching
        // "/storage/emulated/01/x". A path equal to a root directory itself never matches.
        canonicalPath.startsWith(it.directory.absolutePath + File.separatorChar)
    }
    if (foundByPrefix != null) return foundByPrefix

    // Try to access the volume it's contained in
    Logger2.i("Path: $path not found among roots: " +
            "$roots, attempting alternative methods")
    val sm = context.getSystemService(StorageManager::class.java)
    val volume = sm.getStorageVolume(asFile)
    if (volume != null) {
        // Only volumes already recorded by listRoots are found here, so an unknown volume falls
        // through to the slow path.
        rootsByVolume[volume]?.let { return it }
    }
    Logger2.i("Path: $path not found by storage volume: " +
            volume)

    // Slow path: check what earlier searches found or ruled out
    if (asFile.parentFile in ignoredPaths) {
        // Fail fast
        return null
    }
    // Keys are the parent directories in which an earlier search found a marker, so any path below
    // one maps to the same root.
    searchCache.entries.firstOrNull {
        canonicalPath.startsWith(it.key.absolutePath + File.separatorChar)
    }?.let { return it.value }

    // At this point we try to access this file from an external application path
    val token = UUID.randomUUID().toString()
    val additionalLocations = context.getExternalFilesDirs(null)
    // Create a marker file in each known external files directory; its path relative to the
    // volume is then looked up below every parent of the searched file
    val writes = additionalLocations.mapNotNull {
        // Only directories with a known root can be used
        val reference = rootsByFile[it ?: return@mapNotNull null] ?: return@mapNotNull null
        // For example, "/storage/emulated/0/Android/data/pkg/files" gives
        // "Android/data/pkg/files", so the marker is looked up as
        // "Android/data/pkg/files/<token>".
        val relativeDir = splitExternalDir(it).second
        val child = it.resolve(token)
        // Directories where the marker cannot be created, or where a file with that name already
        // exists, are left out of the search.
        if (runCatching { child.createNewFile() }.getOrNull() == true) {
            relativeDir.resolve(token) to (reference to child)
        } else {
            null
        }
    }.toMap()
    try {
        // Check across all parent locations of the file
        for (parent in asFile.parentChain()) {
            if (parent in ignoredPaths) {
                // There is no chance that this parent is accessible
                break
            }
            // If the marker is visible under this parent at its volume-relative path, the parent
            // is another view of that external directory's root.
            val candidate = writes.entries.firstOrNull { (name, _) ->
                parent.resolve(name).exists()
            }
            if (candidate != null) {
                searchCache[parent] = candidate.value.first
                return candidate.value.first
            }
        }
        // Remember this so we don't waste time later
        Logger2.i("Path: $path not found by searching manually, adding " +
                "all parents to ignored")
        // Every parent is recorded, so later lookups of any sibling or descendant return null
        // early.
        ignoredPaths.addAll(asFile.parentChain())
        return null
    } finally {
        // Markers are deleted on every exit, including the early return with a match.
        writes.values.forEach { (_, file) -> file.delete() }
    }
}

// ========================================================================
// Other static methods
// ========================================================================
/**
 * List all [MediaRoot] that the app has access to.
 *
 * @return the roots containing external storage covered by this app.
 */
fun listRoots(
    context: Context
): List<MediaRoot> = context.getExternalFilesDirs(null).mapIndexedNotNull { index, file ->
    file ?: return@mapIndexedNotNull null
    // The lock is taken for each directory, not for the whole listing. Each cached root is created
    // at most once.
    synchronized(lock) {
        // Retrieve this from the cache
        var root = rootsByFile[file]
        if (root == null) {
            val sm = context.getSystemService(StorageManager::class.java)
            val volume = sm.getStorageVolume(file)
            // Walk up the parents as long as they are on the same volume
            var rootPath = file
            while (true) {
                val parent = rootPath.parentFile
                // The walk stops at the first parent whose storage volume differs, so rootPath is
                // the topmost directory on the same volume.
                if (sm.getStorageVolume(parent) != volume) break
                rootPath = parent
            }
            // Info about the root
            root = MediaRoot(
                rootPath,
                if (volume == null) index == 0 else volume.isPrimary
            )
            rootsByFile[file] = root
            if (volume != null) {
                rootsByVolume[volume] = root
            }
        }
        root
    }
}


// ========================================================================
// Private methods
// ========================================================================
// All parents of this file, starting with the direct parent
private fun File.parentChain(): Sequence<File> {
    var current = this
    // The file itself is excluded. The sequence ends at the filesystem root, where parentFile is
    // null.
    return generateSequence { current.parentFile?.also { current = it } }
}

private fun splitExternalDir(
    externalDir: File,
): Pair<File, File> {
    val uri = Uri.fromFile(externalDir)
    val fullSegments = uri.pathSegments
    // For example, the segments "storage, emulated, 0, Android, data" split at index 3 into
    // "/storage/emulated/0" and "Android/data".
    val androidPart = fullSegments.lastIndexOf("Android")
    // Take the path elements before "Android"
    val rootPath = fullSegments.subList(0, androidPart).joinToString(separator = File.separator, prefix = File.separator)
    val rootDirFile = File(rootPath)
    // Take the elements from "Android" on
    val relativePath =
        fullSegments.subList(androidPart, fullSegments.size).joinToString(separator = File.separator)
    val relativeFile = File(relativePath)
    return rootDirFile to relativeFile
}
