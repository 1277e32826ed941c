/*
 * Converts bytes to lowercase hex, two characters per byte.
 */
package app.util

private val HEX_CHARS = "0123456789abcdef".toCharArray()

fun ByteArray.toHex(): String
{
  val result = CharArray(size shl 1)
  var bytesIndex = 0
  var HEX_CHARS_index = 0
  while (bytesIndex < size) {
    val bb = this[bytesIndex++].toInt()
    // Reads as (bb and 0xF0) ushr 4, so a negative byte still yields its high nibble: -1 gives
    // 0xF0, then 15, so 'f'.
    result[HEX_CHARS_index++] = HEX_CHARS[bb and 0xF0 ushr 4]
    result[HEX_CHARS_index++] = HEX_CHARS[bb and 0x0F]
  }

  return String(result)
}
