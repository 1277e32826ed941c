/*
 * Reads and writes calendars in the Android Calendar provider through a ContentResolver. An insert
 * first checks that the values hold every column in calendarFields, writes through a sync-adapter
 * URI from asSyncAdapter, then re-queries the new row and returns its values. openIterator wraps a
 * CalendarEntity cursor in CalendarEntityIterator, which turns each Entity into a
 * CalendarResource; that cursor is not closed here and stays open inside the returned iterator.
 * The remaining queries close their cursors through use, and turn a null cursor into false or a
 * ResourceRetrievalException.
 */
package app.attendee

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Entity
import android.content.EntityIterator
import android.database.Cursor
import android.provider.CalendarContract

import analysis.ResourceType

import app.database.cursor.CloseableIterator
import app.database.cursor.CursorSource
import app.database.cursor.EntityRowIterator
import app.database.cursor.readRow

import com.ralrorel.mobile.providers.util.ResourceRetrievalException

/**
 * Provides operations over [CalendarResource].
 *
 */
object CalendarRepository : CursorSource<Long, CalendarResource>() {
    override fun createSaveAction() = ResourceType.CALENDAR

    /**
     * Only the id column is projected, because existsById reads just the row count.
     */
    private val idProjection = arrayOf(CalendarContract.Calendars._ID)

    /**
     * A non-Number argument throws ClassCastException; an Int 5 becomes 5L.
     */
    override fun existsOnDevice(context: Context, o: Any) = existsById(context, (o as Number).toLong())

    @Throws(ResourceRetrievalException::class)
    fun insertCalendar(contentResolver: ContentResolver, calendar: CalendarResource): ContentValues {
        // If any calendarFields key is missing, for example CALENDAR_COLOR, the insert is refused
        // before the provider is called.
        val cv = ContentValues(calendar.extraValues)
        when (calendarFields.all(cv::containsKey)) {
            false -> throw IllegalArgumentException("Inserted data is invalid")
            else -> {}
        }
        // The URI marks the caller as a sync adapter, with label as the account name and
        // description2 as the account type; a null result URI becomes IllegalStateException.
        val row = contentResolver.insert(
            asSyncAdapter(CalendarContract.Calendars.CONTENT_URI, calendar.label, calendar.description2),
            cv
        ) ?: throw IllegalStateException("Inserted row doesn't have a URI")
        contentResolver.notifyChange(row, null)
        // Re-reads the inserted row, so the result holds the values the provider stored; a null
        // cursor or an empty one both end in ResourceRetrievalException.
        return contentResolver.query(row, null, null, null, null)?.use {
            if (it.moveToNext()) it.readRow() else null
        } ?: throw ResourceRetrievalException("The cursor returned when loading the calendars was null")
    }

    @Throws(ResourceRetrievalException::class)
    override fun openIterator(context: Context): CloseableIterator<CalendarResource> {
        val cursor = context.contentResolver
            .query(
                CalendarContract.CalendarEntity.CONTENT_URI,
                null, null, null, null) ?:
            throw ResourceRetrievalException("The cursor returned when loading the calendars was null")
        val iterator = CalendarContract.CalendarEntity.newEntityIterator(cursor)
        // The cursor is passed along only so that count can read its row count.
        return CalendarEntityIterator(cursor, iterator)
    }

    private class CalendarEntityIterator(cursor: Cursor, iterator: EntityIterator) :
        EntityRowIterator<CalendarResource>(iterator) {
        /**
         * The count is read once, on the first read of count, then reused.
         */
        override val count: Int by lazy { cursor.count }

        override fun convert(entity: Entity): CalendarResource {
            val entityValues = entity.entityValues
            return CalendarResource(entityValues)
        }
    }

    fun existsById(context: Context, id: Long): Boolean {
        return context.contentResolver.query(
            CalendarContract.CalendarEntity.CONTENT_URI,
            idProjection,
            "${CalendarContract.Calendars._ID} = '$id' AND deleted = 0",
            null,
            null
        )?.use {
            // The selection puts the id inline and keeps only rows with deleted = 0; a null cursor
            // counts as not found.
            it.count != 0
        } ?: false
    }

    /**
     * Retrieves all local account names.
     */
    fun getLocalAccountNames(contentResolver: ContentResolver): List<String> {
        return contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars.OWNER_ACCOUNT, CalendarContract.Calendars.ACCOUNT_TYPE),
            "${CalendarContract.Calendars.ACCOUNT_TYPE} = ?",
            arrayOf(CalendarContract.ACCOUNT_TYPE_LOCAL),
            null
        )?.use { cursor ->
            val names = mutableListOf<String>()
            // On an empty cursor isAfterLast is already true, so the loop is skipped and an empty
            // list is returned.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                // Column 0 is OWNER_ACCOUNT, the first projected column.
                names += cursor.getString(0)
                cursor.moveToNext()
            }
            names
        } ?: throw ResourceRetrievalException("The cursor returned when loading the calendars was null")
    }

    @Throws(ResourceRetrievalException::class)
    fun queryCalendars(contentResolver: ContentResolver, sqlSpecification: QueryArgs): Set<CalendarResource> {
        return contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            null,
            sqlSpecification.selection,
            sqlSpecification.args,
            null
        )?.use { cursor ->
            val result = hashSetOf<CalendarResource>()
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                // Rows that build equal CalendarResource values become one entry in the hash set.
                result += cursor.readRow().let { CalendarResource(it) }
                cursor.moveToNext()
            }
            result
        } ?: throw ResourceRetrievalException("The cursor returned when loading the calendars was null")
    }
}
