/*
 * Adapts an EntityIterator into a closeable iterator of T, converting each Entity with the
 * subclass's convert and skipping entities it maps to null. One value is always read ahead: the
 * field initializer fetches the first, hasNext checks it, and next returns it and fetches the
 * following one.
 */
package app.database.cursor

import android.content.Entity
import android.content.EntityIterator
import android.database.CursorIndexOutOfBoundsException
import logging.Logger2
import java.util.NoSuchElementException

abstract class EntityRowIterator<out T>(private val iterator: EntityIterator) : CloseableIterator<T>
{
    private var nextValue: T? = advance()

    private fun advance(): T?
    {
        var result: T? = null
        do {
            if (!iterator.hasNext())
                return null
            val entity: Entity
            try {
                entity = iterator.next()
            } catch (e: CursorIndexOutOfBoundsException) {
                Logger2.logException(e)
                return null
            }
            result = convert(entity)
        } while (result == null)

        return result
    }

    protected abstract fun convert(entity: Entity): T?

    override fun close()
    {
        iterator.close()
    }

    override fun hasNext(): Boolean = nextValue != null

    override fun next(): T
    {
        val result = nextValue ?: throw NoSuchElementException()
        nextValue = advance()
        return result
    }
}
