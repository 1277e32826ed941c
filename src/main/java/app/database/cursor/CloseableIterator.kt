/*
 * Iterator that also reports its row count and must be closed.
 */
package app.database.cursor

interface CloseableIterator<out T> : Iterator<T>, AutoCloseable {
    val count: Int
    override fun close()
}
