/*
 * Reads calendar events with their reminders and attendees from the calendar provider, checks
 * single events for existence, deletes rows by an id set and inserts events in batches.
 * openIterator pairs a provider cursor with an entity iterator, and EventEntityIterator builds one
 * EventResource per entity from its sub-rows. Insertion gives saveResourcesInBatches two mappers:
 * one builds the event insert, and the other builds the attendee and reminder inserts for a given
 * event id.
 */
package app.attendee

import analysis.ResourceType
import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.Context
import android.content.Entity
import android.content.EntityIterator
import android.database.Cursor
import android.provider.CalendarContract
import app.database.cursor.CloseableIterator
import app.database.cursor.CursorSource
import app.database.cursor.EntityRowIterator
import app.database.cursor.ResourceSavingResult
import app.database.cursor.buildIdInClause
import app.database.cursor.saveResourcesInBatches
import com.ralrorel.mobile.providers.util.ResourceRetrievalException

object CalendarEventLoader : CursorSource<Long, EventResource>() {

    private val resourceType = ResourceType.CALENDAR_EVENT
    private val projection = arrayOf(CalendarContract.Events._ID)

    @SuppressLint("MissingPermission")
    fun deleteEvents(resolver: ContentResolver, ids: Set<Long>) {

        // An empty set returns before any clause is built or any delete is issued. The IN clause
        // is built on the calendar_id column, so rows match by that column's value.
        if (ids.isEmpty()) return

        val (selection, args) = buildIdInClause("calendar_id", ids)
        resolver.delete(CalendarContract.Events.CONTENT_URI, selection, args)
    }

    override fun createSaveAction(): ResourceType {
        return resourceType
    }

    /**
     * The id arrives untyped. Any Number is widened to Long, so an Int 7 checks event 7. A value
     * that is not a Number throws ClassCastException.
     */
    override fun existsOnDevice(context: Context, id: Any): Boolean {
        return (id as Number).toLong().let { eventExists(context, it) }
    }

    fun eventExists(context: Context, id: Long): Boolean {
        // The id goes into the selection as a quoted literal. The deleted = 0 condition leaves out
        // rows marked deleted, so such an event counts as absent.
        val cursor = context.contentResolver.query(
            CalendarContract.EventsEntity.CONTENT_URI,
            projection,
            "${CalendarContract.Events._ID} = '$id' AND deleted = 0",
            null,
            null
        )
        // A null cursor reads as absent, and use closes the cursor after counting.
        return cursor?.use { it.count != 0 } ?: false
    }

    fun insertEvents(
        resolver: ContentResolver,
        events: Collection<EventResource>
    ): ResourceSavingResult<EventResource> {
        return saveResourcesInBatches(
            resolver,
            "com.android.calendar",
            CalendarContract.Events.CONTENT_URI,
            events,
            ToInsertOperation,
            ToInsertOperationsWithEventId
        )
    }

    override fun openIterator(context: Context): CloseableIterator<EventResource> {
        // A null cursor stops loading with ResourceRetrievalException instead of yielding an empty
        // iterator.
        val cursor = context.contentResolver.query(
            CalendarContract.EventsEntity.CONTENT_URI, null, null, null, null
        ) ?: throw ResourceRetrievalException(
            "The cursor returned when loading the events was null"
        )
        // The raw cursor is also handed over so the iterator can report its row count.
        val iterator = CalendarContract.EventsEntity.newEntityIterator(cursor, context.contentResolver)
        return EventEntityIterator(iterator, cursor)
    }

    class EventEntityIterator(
        iterator: EntityIterator,
        cursor: Cursor
    ) : EntityRowIterator<EventResource>(iterator) {
        /**
         * Read from the cursor on first access and cached afterwards.
         */
        override val count: Int by lazy { cursor.count }

        override fun convert(entity: Entity): EventResource {
            val eventRecords = HashSet<EventRecord>()
            val additionalEventAttendees = HashSet<AttendeeValues>()

            // Reminder sub-rows become EventRecords and attendee sub-rows become AttendeeValues.
            // Sub-rows from any other URI are dropped. Both kinds go into hash sets, so entries
            // that compare equal are kept once.
            for (subValues in entity.subValues) {
                val uri = subValues.uri
                if (uri == CalendarContract.Reminders.CONTENT_URI) {
                    eventRecords.add(EventRecord(subValues.values))
                } else if (uri == CalendarContract.Attendees.CONTENT_URI) {
                    additionalEventAttendees.add(AttendeeValues(subValues.values))
                }
            }

            return EventResource(entity.entityValues, additionalEventAttendees, eventRecords)
        }
    }

    private object ToInsertOperation : (EventResource) -> ContentProviderOperation {
        override fun invoke(event: EventResource): ContentProviderOperation {
            return ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI)
                .withValues(event.normalizedValues)
                .build()
        }
    }

    private object ToInsertOperationsWithEventId : (EventResource, Long) -> List<ContentProviderOperation> {
        override fun invoke(
            event: EventResource,
            insertEventId: Long
        ): List<ContentProviderOperation> {
            val result = mutableListOf<ContentProviderOperation>()

            // Attendee inserts come first, then reminders. withValue runs after withValues, so the
            // given id replaces any EVENT_ID carried in extraValues; for example, an attendee
            // copied with EVENT_ID 12 is written with insertEventId 40.
            event.attendees.forEach { attendee ->
                result.add(
                    ContentProviderOperation.newInsert(CalendarContract.Attendees.CONTENT_URI)
                        .withValues(attendee.extraValues)
                        .withValue(CalendarContract.Attendees.EVENT_ID, insertEventId)
                        .build()
                )
            }

            event.reminders.forEach { reminder ->
                result.add(
                    ContentProviderOperation.newInsert(CalendarContract.Reminders.CONTENT_URI)
                        .withValues(reminder.extraValues)
                        .withValue(CalendarContract.Reminders.EVENT_ID, insertEventId)
                        .build()
                )
            }
            return result
        }
    }
}
