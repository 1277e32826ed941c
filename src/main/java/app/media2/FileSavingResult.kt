package app.media2

import java.io.File

/**
 * Only the file is exposed, but skippedAfterHashCheck still takes part in equals and hashCode.
 */
data class FileSavingResult(private val file: File, private val skippedAfterHashCheck: Boolean) {
    val targetFile: File
        get() = file
}
