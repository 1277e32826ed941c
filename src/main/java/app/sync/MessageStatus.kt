/*
 * Maps message delivery states to integer codes and back.
 */
package app.sync

enum class MessageStatus(val intValue: Int) {
    DRAFT(intValue = 0),
    QUEUED(intValue = 1),
    SENDING(intValue = 2),
    DELIVERED(intValue = 3),
    READ(intValue = 4),
    FAILED(intValue = 5);

    companion object {
        /**
         * Scans all values in order; a code with no match throws NoSuchElementException.
         */
        fun fromIntValue(findValue: Int): MessageStatus = values().first {
            it.intValue == findValue
        }
    }
}
