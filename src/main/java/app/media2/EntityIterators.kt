/*
 * Wraps a cursor in an iterator that yields one entity per row.
 */
package app.media2

import android.content.EntityIterator
import android.database.Cursor

object EntityIterators {
    fun createEntityIterator(cursor: Cursor): EntityIterator = CursorEntityIterator(cursor)
}
