package app.media2

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import app.database.cursor.getChecksumString
import app.database.cursor.normalizeTimestamp
import app.database.cursor.uniqueFile
import com.ralrorel.mobile.domain.exception.OutOfFreeSpaceException
import logging.Logger2
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Calendar

/**
 * Writes restored media files onto the device's storage.
 */
object MediaFileSaver {

    /**
     * Saves the content of [input] as the file of [media] and tells where it went.
     *
     * A file already at the path whose MD5 equals [hash] is kept, and reported as skipped. Any
     * other file at the path sends the item where [adjustPaths] moves it when forced (if given),
     * checked the same way, and then to a free name ("a - 2.jpg"). [freeSpaceListener] is asked
     * whether the file fits before anything is written. A folder the app can't write directly is
     * written through the document tree the user granted: [sdCardTreeUri] on a secondary volume,
     * [downloadTreeUri] (the folder the user chose for restores, else the Downloads folder) on the
     * primary one. An item with a bare file name (a computer's file, as
     * RestoreOperation.restoreDesktopFiles gives it) has no folder of its own: it goes into the
     * chosen folder, or into Downloads when none was chosen. The file gets the item's modification
     * time. A download cancelled or failed midway leaves no file.
     */
    @Throws(IOException::class, OutOfFreeSpaceException::class)
    fun saveMedia(
        context: Context,
        media: MediaStoreItem,
        input: InputStream,
        sdCardTreeUri: Uri?,
        downloadTreeUri: Uri?,
        hash: String?,
        adjustPaths: ((Map<MediaStoreItem, Any>, Boolean) -> Map<MediaStoreItem, Any>)?,
        freeSpaceListener: FreeSpaceListener,
    ): FileSavingResult {
        var item = media
        if (File(item.path).parentFile == null) {
            val folder = treeFolder(context, downloadTreeUri)
                ?: Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            item = item.withPath(folder.resolve(item.path).path, MediaRoot(folder, true))
        }
        var target = File(item.path)
        if (hash != null && target.isFile && getChecksumString(target) == hash) {
            return FileSavingResult(target, true)
        }
        if (target.exists() && adjustPaths != null) {
            item = adjustPaths(mapOf(item to hash.orEmpty()), true).keys.single()
            target = File(item.path)
            if (hash != null && target.isFile && getChecksumString(target) == hash) {
                return FileSavingResult(target, true)
            }
        }
        target = uniqueFile(target)

        val modified = item.modificationTime.takeIf { it > 0 }?.let {
            normalizeTimestamp(Calendar.getInstance(), it).timeInMillis
        }
        val parent = target.parentFile ?: throw FileNotFoundException("No folder for $target")
        if ((parent.isDirectory || parent.mkdirs()) && parent.canWrite()) {
            val existing = generateSequence(parent) { it.parentFile }.first { it.exists() }
            freeSpaceListener.checkFreeSpace(target.path, item.size, existing.usableSpace)
            // The download goes to a hidden file named after the target, which takes the target's name once it is
            // whole: a cancelled or failed download leaves nothing behind.
            val partial = File(parent, ".${target.name}.part")
            try {
                FileOutputStream(partial).use { input.copyTo(it) }
                if (!partial.renameTo(target)) throw IOException("Couldn't name the download $target")
            } finally {
                partial.delete()
            }
            modified?.let { target.setLastModified(it) }
        } else {
            val treeUri = (if (item.root.isPrimary) downloadTreeUri else sdCardTreeUri)
                ?: throw FileNotFoundException("Can't write $target and no document tree was granted for it")
            val treePath = if (item.root.isPrimary) {
                (treeFolder(context, treeUri) ?: Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)).path
            } else {
                item.root.directory.path
            }
            Logger2.info("Saving $target through the document tree $treeUri")
            val documents = DocumentFileSystem.obtain(context, context.contentResolver, treeUri, treePath)
            documents.mkdirs2(target)
            freeSpaceListener.checkFreeSpace(target.path, item.size, documents.getAvailableSpace(target))
            val (uri, output) = documents.getFileOutputStream(target)
            try {
                output.use { input.copyTo(it) }
            } catch (e: Throwable) {
                // A cancelled or failed download leaves no cut-short document.
                runCatching { documents.deleteFile(target) }
                throw e
            }
            modified?.let { documents.setLastModified(uri, it) }
        }
        return FileSavingResult(target, false)
    }

    /** The folder of a document tree the external storage provider granted (null for another provider's tree). */
    private fun treeFolder(context: Context, treeUri: Uri?): File? = treeUri?.let {
        DocumentFileSystem.getFileFromUri(context, DocumentsContract.buildDocumentUriUsingTree(it, DocumentsContract.getTreeDocumentId(it)))
    }
}
