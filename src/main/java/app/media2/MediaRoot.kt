package app.media2

import java.io.File

/**
 * The top directory of a storage volume that media files are found under, and whether that volume
 * is the primary one. Equal roots key the same folder tree and links.
 */
data class MediaRoot(val directory: File, val isPrimary: Boolean)
