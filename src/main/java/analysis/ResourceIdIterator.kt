/*
 * Wraps a closeable iterator and yields only the items whose id is in the given set. It reads one
 * matching item ahead, so hasNext can answer without consuming anything. The lookahead is filled
 * at construction and again after each next. count reports the wrapped iterator's total, not the
 * filtered number.
 */
package analysis

import app.database.cursor.CloseableIterator
import app.database.cursor.Identifiable

internal class ResourceIdIterator<T : Any, S : Identifiable<out T>>(
    private val iterator: CloseableIterator<out S>,
    private val resourceIds: Set<T>
) : CloseableIterator<S> {
    private var current: S? = null
    override val count: Int get() = iterator.count

    init {
        advance()
    }

    private fun advance() {
        var next: S? = null
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (resourceIds.contains(item.id)) {
                next = item
                break
            }
        }
        current = next
    }

    override fun hasNext(): Boolean = current != null
    /**
     * Hands out the buffered item, then refills the buffer, and throws once nothing is buffered.
     */
    override fun next(): S = current?.also { advance() } ?: throw NoSuchElementException()
    override fun close() = iterator.close()
}
