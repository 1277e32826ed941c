/*
 * Shared restore helpers: the entity kinds that may be restored, an interrupt check that throws
 * InterruptedException, and a free-space check that demands a fixed margin above the expected
 * size.
 */
package app.restore2

import com.ralrorel.mobile.domain.exception.OutOfFreeSpaceException
import app.remote.EntityKind
import app.media2.FreeSpaceListener

val restorableTypeList = listOf(
        EntityKind.MESSAGE_THREAD, EntityKind.MESSAGE,
        EntityKind.MEDIA, EntityKind.CALENDAR, EntityKind.EVENT,
        EntityKind.CONTACT_GROUP, EntityKind.CONTACT
)

val restorableTypeSet = restorableTypeList.toSet()


fun checkCancelled() {
    throwIfInterrupted()
}



private fun throwIfInterrupted() {
    // Thread.interrupted clears the flag, so only the first check after an interrupt throws.
    if (Thread.interrupted())
        throw InterruptedException("Restore was interrupted")
}

val spaceChecker: FreeSpaceListener = object : FreeSpaceListener {
    @Throws(OutOfFreeSpaceException::class)
    override fun checkFreeSpace(path: String,  expected: Long, actual: Long) {
        // Example: expected 5000000 and actual 14000000 give minSpace 15000000, so the check
        // throws.
        val minSpace = expected + 10000000;
        if (actual < minSpace) {
            throw OutOfFreeSpaceException(path, minSpace, actual);
        }
    }
}
