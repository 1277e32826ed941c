package app.media2

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.system.ErrnoException
import android.system.Os
import logging.Logger2
import java.io.File
import java.io.FileNotFoundException
import java.io.OutputStream
import java.net.URLEncoder

class DocumentFileSystem(
        private val context: Context,
        private val contentResolver: ContentResolver,
        private val intentTreeUri: Uri,
        private val sourcePath: String,
) {
    /**
     * Local path of the tree's top folder. Paths under it are made relative before they are
     * encoded.
     */
    private val rootFile: File = File(sourcePath)
    private val rootUri: Uri = DocumentsContract.buildDocumentUriUsingTree(intentTreeUri, DocumentsContract.getTreeDocumentId(intentTreeUri));
    /**
     * Keyed by File.path. The root entry must stay in this map, because the upward recursion in
     * getEntryForParentFile stops there.
     */
    private val directoryEntries = LinkedHashMap<String, DirectoryEntry>()

    // Todo: Threading, when checking and again for adding

    init {
        // The root has no parent. Unlike other entries, its file is the root folder itself rather
        // than the folder that contains it.
        val rootDirectoryEntry = DirectoryEntry(null, rootUri, rootFile, "/", false)
        directoryEntries[rootDirectoryEntry.getFile().path] = rootDirectoryEntry
    }

    /**
     * Caches an entry for every ancestor of file, from the nearest folder up to rootFile. Nearer
     * folders are stored first, so each lookup rebuilds the chain up to the first cached ancestor.
     * Later iterations then overwrite those higher entries with fresh ones.
     */
    private fun ensureCreateParentDirectoryEntities(file: File) {
        Logger2.info("> ensureCreateParentDirectoryEntities=$file")

        var parentFile = file.parentFile
        while (parentFile != null) {
            val path = parentFile.path
            val parentDirectoryEntity = getEntryForParentFile(parentFile.path)
            directoryEntries[path] = parentDirectoryEntity
            // Stops at the root instead of walking to the top of the file system.
            if (parentFile == rootFile) {
                parentFile = null
            } else {
                parentFile = parentFile.parentFile
            }
        }
    }

    /**
     * Returns the cached entry for path. Otherwise it builds one whose parent comes from a
     * recursive lookup, and it does not store the result. Example: with only the root cached,
     * "<root>/a/b" builds "a" under the root, then "b" under "a", with file set to "<root>/a" and
     * name set to "b".
     */
    private fun getEntryForParentFile(path: String): DirectoryEntry {
        Logger2.verbose("getEntryForParentFile=$path")
        val existsEntry = directoryEntries[path]
        if (existsEntry != null) {
            Logger2.info("return existsEntry=$existsEntry")
            return existsEntry
        }

        val name = File(path).name
        Logger2.debug("name=$name")
        val parentFile = File(path).parentFile
        Logger2.debug("parentFile=$parentFile")
        val parentDirectoryEntry = getEntryForParentFile(parentFile.path)
        Logger2.debug("parentDirectoryEntry=$parentDirectoryEntry")
        // This is the folder's own document URI, while parentFile and name describe where the
        // folder sits.
        val docUri = toDocumentUri(File(path))
        Logger2.debug("docUri=$docUri")
        Logger2.warning("DirectoryEntry($parentDirectoryEntry, $docUri, $parentFile, $name, false)")
        val directoryEntry = DirectoryEntry(parentDirectoryEntry, docUri, parentFile, name, false)
        Logger2.info("return $directoryEntry")
        return directoryEntry
    }

    /**
     * Example: root "/sdcard/DCIM" and "/sdcard/DCIM/x/y.jpg" give "/x/y.jpg", and the root itself
     * gives "/". Paths that do not start with the root text are returned unchanged.
     */
    private fun toRelativeFile(file: File): File {
        return if (file.path.startsWith(rootFile.path)) {
            File("/", file.path.substring(rootFile.path.length))
        } else {
            file
        }
    }

    @Throws(FileNotFoundException::class)
    fun deleteFile(file: File): Boolean {
        val parentDoc = getEntryForParentFile(file.parentFile.path)
        val fileDoc = DirectoryEntry(parentDoc, this.toDocumentUri(file), file.parentFile, file.name, true)
        return if (fileDoc.existsDocument(contentResolver)) {
            return fileDoc.deleteDocument(contentResolver)
        } else {
            false
        }
    }

    /**
     * A document counts as existing when a query returns any cursor, even an empty one. A
     * non-document URI, a null cursor or any exception gives false.
     */
    fun checkDocumentExists(uri: Uri, contentResolver: ContentResolver): Boolean {
        Logger2.debug("check exists for original uri=$uri")
        // URLEncoder encodes spaces as '+'
        val replacedUri = uri.toString().replace("+", "%20")
        // This shadows the parameter, so every later check uses the rewritten URI.
        val uri = Uri.parse(replacedUri)
        Logger2.debug("check exists for replaced uri=$uri")
        if (!DocumentsContract.isDocumentUri(context, uri)) {
            Logger2.error("is NOT DocumentUri uri=$uri")
            return false
        }
        return try {
            val exists = contentResolver.query(uri, arrayOf(), null, null, null).let {
                if (it == null) {
                    Logger2.debug("exists false")
                    false
                } else {
                    it.close()
                    Logger2.debug("exists true")
                    true
                }
            }
            exists
        } catch (ex: Exception) {
            Logger2.error("check exists Exception=$ex")
            false
        }
    }

    fun exists(file: File): Boolean {
        return checkDocumentExists(toDocumentUri(file), contentResolver)
    }

    /**
     * Example: "<root>/a b/c.jpg" becomes "a b/c.jpg", then "a%20b%2Fc.jpg", which is appended to
     * the root URI text, after an encoded '/' when the root is a subfolder.
     */
    fun toDocumentUri(file: File): Uri {
        Logger2.verbose("fromFileToDoc file=$file")
        var path = toRelativeFile(file).absolutePath
        Logger2.debug("fromFileToDoc relative path=$path")
        // Leading slashes are stripped while the root uri contains a ':' separator
        while (rootUri.toString().let { it.contains(":") || it.contains("%3A") } && path.startsWith('/')) {
            path = path.substring(1)
        }
        val rootDocId = DocumentsContract.getTreeDocumentId(intentTreeUri)
        // If the tree's document id ends in ':', such as "primary:", the path is appended bare. A
        // subfolder id such as "primary:DCIM" needs a '/' first. The root file yields an empty
        // path, so the root URI comes back unchanged.
        if (path.isNotEmpty() && !path.startsWith('/') && !rootDocId.endsWith(":")) {
            path = "/$path"
        }
        Logger2.debug("fromFileToDoc relative path=$path")
        // Form encoding turns '/' into "%2F" and spaces into '+', which are then written as "%20".
        val parse = Uri.parse(rootUri.toString() + URLEncoder.encode(path, "UTF-8").replace("+", "%20"))
        Logger2.debug("fromFileToDoc uri=$parse")
        return parse
    }

    /**
     * Represents one folder or file in the tree. file is the folder that contains it and name is
     * its own name, so creating it calls createDocument on the URI of file. parentEntry leads up
     * to the root entry.
     */
    inner class DirectoryEntry(private val parentEntry: DirectoryEntry?, private val docUri: Uri, private val file: File, private val name: String, private val isFile: Boolean) {
        override fun toString(): String {
            return "parentDoc=${docUri}\n parentFile=${file}\nname=${name}"
        }

        fun getFile() = this.file

        fun getDocumentUri() = docUri

        /**
         * Creates this single folder inside the folder that contains it. It is true only when the
         * provider returns a new URI. File entries, folders that already exist and exceptions all
         * give false.
         */
        fun mkdirSingle(contentResolver: ContentResolver) = run {
            Logger2.verbose("mkdir(${this})")
            if(!isFile && !existsDocument(contentResolver)) {
                val uri = try {
                    val docUri = toDocumentUri(file)
                    val docName = name
                    Logger2.debug("mkdir docUri=$docUri, docName=$docName")
                    val uri = DocumentsContract.createDocument(contentResolver, docUri, DocumentsContract.Document.MIME_TYPE_DIR, docName)
                    Logger2.debug("mkdir uri=$uri")
                    uri
                } catch (ex: Exception) {
                    Logger2.error("mkdir Exception=$ex")
                    null
                }
                uri != null
            } else {
                false
            }
        }

        /**
         * Returns false at once if this entry exists. Otherwise it tries to create this folder. If
         * that fails, it makes sure the parent exists by recursing upward, then creates this
         * folder, or returns true for a file entry. Example: for c.jpg inside missing folders a/b,
         * it creates a, then b, and returns true.
         */
        fun mkdirs3(contentResolver: ContentResolver): Boolean {
            Logger2.debug("mkdirs(${this})")
            return if (!existsDocument(contentResolver)) {
                // The parent's existsDocument check covers a parent that already exists, because
                // mkdirs3 returns false in that case.
                mkdirSingle(contentResolver) || (parentEntry != null && (parentEntry.mkdirs3(contentResolver) || parentEntry.existsDocument(contentResolver)) && (this.isFile || mkdirSingle(contentResolver)))
            } else {
                false
            }
        }

        @Throws(FileNotFoundException::class)
        fun createDocument(contentResolver: ContentResolver, mimeType: String): Uri {
            Logger2.info("createNewFile(${this})")
            return DocumentsContract.createDocument(contentResolver, toDocumentUri(file), mimeType, name)!!
        }

        /**
         * Uses the same existence rule as checkDocumentExists, but on docUri without rewriting
         * '+'. The cursor is closed on both paths.
         */
        fun existsDocument(contentResolver: ContentResolver): Boolean {
            val uri = docUri
            Logger2.debug("check exists for uri=$uri")
            if (!DocumentsContract.isDocumentUri(context, uri)) {
                Logger2.error("is NOT DocumentUri uri=$uri")
                return false
            }
            var cursor: Cursor? = null
            return try {
                cursor = contentResolver.query(uri, arrayOf(), null, null, null)
                val exists = if (cursor == null) {
                    Logger2.debug("exists false")
                    false
                } else {
                    true.also {
                        cursor.close()
                        Logger2.debug("exists true")
                    }
                }
                exists
            } catch (ex: Exception) {
                cursor?.close()
                Logger2.error("check exists Exception=$ex")
                false
            }
        }

        @Throws(FileNotFoundException::class)
        fun deleteDocument(contentResolver: ContentResolver) = DocumentsContract.deleteDocument(contentResolver, toDocumentUri(File(file, name)))
    }

    @Throws(FileNotFoundException::class)
    fun getFileOutputStream(file: File): Pair<Uri, OutputStream> {
        Logger2.info("getFileOutputStream=${file.path}")
        ensureCreateParentDirectoryEntities(file)

        Logger2.info("directoryEntries=$directoryEntries")
        val parentDoc = getEntryForParentFile(file.parentFile.path)
        val parentFileDoc = DirectoryEntry(parentDoc, toDocumentUri(file), file.parentFile, file.name, true)
        Logger2.info("parentFileEntry=$parentFileDoc")
        val newOriginalFileUri = parentFileDoc.createDocument(contentResolver, "")
        Logger2.info("fileEntryUri=$newOriginalFileUri")
        val fileOS = contentResolver.openOutputStream(newOriginalFileUri) ?: throw FileNotFoundException()
        return Pair(newOriginalFileUri, fileOS)
    }

    @Throws(ErrnoException::class, FileNotFoundException::class)
    fun getAvailableSpace(file: File): Long {
        ensureCreateParentDirectoryEntities(file)
        val parentPath = file.parent
        val parentDoc = getEntryForParentFile(parentPath)

        val uri = parentDoc.getDocumentUri()
        return contentResolver.openFileDescriptor(uri, "r")?.use {
            val stats = Os.fstatvfs(it.fileDescriptor)
            stats.f_bavail * stats.f_bsize
        } ?: -1L
    }

    /**
     * Creates only the missing folders above file, because the entry is marked as a file. It
     * returns false when the file's document already exists.
     */
    fun mkdirs2(file: File): Boolean {
        Logger2.info("> mkdirs file=${file.path}")
        ensureCreateParentDirectoryEntities(file)
        val parentPath = file.parentFile.path
        val parentDoc = getEntryForParentFile(parentPath)
        return DirectoryEntry(parentDoc, toDocumentUri(file), file.parentFile, file.name, true).mkdirs3(contentResolver)
    }

    fun setLastModified(fileEntryUri: Uri, lastModified: Long) {
        Logger2.error("setLastModified is not implemented yet")
    }

    companion object {
        private var instance: DocumentFileSystem? = null

        /**
         * Splits the document id at its first ':'. The prefix names the volume, with "primary"
         * meaning the main external storage, and the rest is resolved under that volume's
         * directory. Other authorities, and volumes with no matching non-primary root, give null.
         */
        fun getFileFromUri(context: Context, uri: Uri): File? {
            if (!isExternalStorageDocument(uri)) {
                 return null
            }
            val docId = DocumentsContract.getDocumentId(uri)

            val parts = docId.split(":", limit = 2).toTypedArray()
            val prefix = parts[0]

            return if ("primary".equals(prefix, ignoreCase = true)) {
                Environment.getExternalStorageDirectory().resolve(parts[1])
            } else {
                val externalStorageRoot = listRoots(context).find { !it.isPrimary && it.directory.name == prefix }
                externalStorageRoot?.directory?.let { it.resolve(parts[1]) }
            }
        }

        /**
         * Reuses the stored instance only when both the tree URI and the source path match.
         * Otherwise it replaces that instance with a new one. A reused instance keeps the context
         * and resolver it was first built with.
         */
        fun obtain(context: Context,
                   contentResolver: ContentResolver,
                   intentTreeUri: Uri,
                   sourcePath: String): DocumentFileSystem {
            Logger2.verbose("getInstance intentTreeUri=${intentTreeUri}, sourcePath=$sourcePath")
            val existingInstance = instance
            if (existingInstance != null && existingInstance.intentTreeUri == intentTreeUri &&
                    existingInstance.sourcePath == sourcePath) {
                return existingInstance
            }
            val fs = DocumentFileSystem(context, contentResolver, intentTreeUri, sourcePath)
            instance = fs
            return fs
        }

        fun isExternalStorageDocument(uri: Uri): Boolean {
            return "com.android.externalstorage.documents" == uri.authority
        }
    }
}
