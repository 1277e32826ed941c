/*
 * Maps message direction to integer codes and back; fromIntValue throws NoSuchElementException for
 * unknown codes.
 */
package app.sync

enum class MessageDirection(val intValue: Int) {
    INCOMING(intValue = 0),
    OUTGOING(intValue = 1);

    companion object {
        fun fromIntValue(findValue: Int): MessageDirection = values().first {
            it.intValue == findValue
        }
    }

}
