/*
 * Implementations get the destination, file size and free bytes, and may throw
 * OutOfFreeSpaceException.
 */
package app.media2

import com.ralrorel.mobile.domain.exception.OutOfFreeSpaceException

interface FreeSpaceListener {
    @Throws(OutOfFreeSpaceException::class)
    fun checkFreeSpace(destdir: String, filesizeBytes: Long, freeSpaceBytes: Long)
}
