/*
 * Inline text content whose size is its character count, not its byte count.
 */
package items

class StringContent(val data: String) : SizedContent(data.length.toLong())
