package app.media2

import java.io.File

/**
 * The saved file, and whether saving was skipped because the file on the phone has the same hash.
 */
data class FileSavingResult(val file: File, val skippedAfterHashCheck: Boolean) {
    val targetFile: File
        get() = file
}
