/*
 * Sealed base for attachable content whose size is known up front.
 */
package items

sealed class SizedContent(val size: Long)
