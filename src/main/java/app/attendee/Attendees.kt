package app.attendee

import android.provider.CalendarContract

/**
 * The attendee columns that AttendeeValues knows.
 */
object Attendees {

    /**
     * The columns that tell one attendee from another; the row and event ids are left out, so the
     * same attendee hashes alike on every device.
     */
    val HASH_COLUMNS: List<String> = listOf(
        CalendarContract.Attendees.ATTENDEE_NAME,
        CalendarContract.Attendees.ATTENDEE_EMAIL,
        CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
        CalendarContract.Attendees.ATTENDEE_TYPE,
        CalendarContract.Attendees.ATTENDEE_STATUS,
        CalendarContract.Attendees.ATTENDEE_IDENTITY,
        CalendarContract.Attendees.ATTENDEE_ID_NAMESPACE
    )

    /**
     * The columns that tie an attendee row to its place: the row id and the event id. A copy of the
     * attendee for another event (AttendeeValues.extraValues) leaves them out and keeps
     * [HASH_COLUMNS].
     */
    val PROJECTION: List<String> = listOf(
        CalendarContract.Attendees._ID,
        CalendarContract.Attendees.EVENT_ID
    )
}
