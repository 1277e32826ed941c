/*
 * Turns each row of a Cursor into an Entity of media columns. The constructor moves to the first
 * row, next reads the current row and then advances, and hasNext checks whether the cursor has
 * passed its last row. reset rewinds to row 0.
 */
package app.media2

import android.content.ContentValues
import android.content.Entity
import android.content.EntityIterator
import android.database.Cursor
import android.database.DatabaseUtils

/**
 * An entity iterator based on a Cursor.
 *
 * This class implements [reset()][EntityIterator.reset] in terms of
 * [Cursor.moveToPosition].
 */
internal class CursorEntityIterator(
        private var cursor: Cursor
) : EntityIterator {
    init {
        cursor.moveToFirst()
    }

    /**
     * Columns missing from the cursor are left out of the values instead of causing a failure.
     */
    private fun buildEntity(cursor: Cursor): Entity {
        val cv = ContentValues()
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, "_id")
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, "date_added")
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, "date_modified")
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, "_size")
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "mime_type")
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "_data")
        // This step is what moves the iteration forward between next calls.
        cursor.moveToNext()
        return Entity(cv)
    }

    override fun next(): Entity {
        return buildEntity(cursor)
    }

    override fun close() {
        cursor.close()
    }

    override fun hasNext(): Boolean {
        return !cursor.isAfterLast
    }

    override fun remove() {

    }

    override fun reset() {
        cursor.moveToPosition(0)
    }
}
