package app.media2

import java.io.File

/**
 * The top directory of a storage volume that media files are found under, and whether that volume
 * is the primary one. Equal roots key the same folder tree and links.
 */
data class MediaRoot(val directory: File, val isPrimary: Boolean) {
    /** The root's directory, under the name its folder-tree and cache-directory callers use. */
    val path: File get() = directory
}
