/*
 * Iterates a Cursor's rows and maps each one through elementProducer: the cursor starts on its
 * first row, next reads the current row and then advances, and count is fetched once, lazily.
 */
package app.database.cursor

import android.content.ContentValues
import android.database.Cursor

class CursorIterator<out T>(private val cursor: Cursor,
                            private val elementProducer: (ContentValues) -> T) : CloseableIterator<T>
{
    override val count: Int by lazy { cursor.count }

    override fun close()
    {
        cursor.close()
    }

    init
    {
        cursor.moveToFirst()
    }

    override fun hasNext(): Boolean
    {
        return !cursor.isAfterLast()
    }

    override fun next(): T
    {
        val data = cursor.readRow()
        cursor.moveToNext()

        return elementProducer(data)
    }
}
