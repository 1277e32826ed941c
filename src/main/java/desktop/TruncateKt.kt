/*
 * Cuts a character sequence to at most the given length.
 */
package desktop

fun truncate(sequence: CharSequence, limit: Int): CharSequence = sequence.truncateTo(limit)

private fun CharSequence.truncateTo(limit: Int): CharSequence =
    if (length > limit) subSequence(0, limit) else this
