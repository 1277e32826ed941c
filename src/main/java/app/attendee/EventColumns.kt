/*
 * Declares two fixed groups of event column names from CalendarContract.Events. eventSyncColumns
 * is a Set of bookkeeping columns: the row id, deleted and dirty flags, mutators, sync ids, links
 * to the original recurring instance, and the SYNC_DATA1 to 10 and CAL_SYNC1 to 10 slots.
 * eventFields is a List of the columns that describe an event itself. The Set gives membership
 * checks that don't depend on order, while the List keeps its declared order.
 */
package app.attendee

import android.provider.CalendarContract

/**
 * Columns used by calendar only for syncing data.
 */
val eventSyncColumns: Set<String> = setOf(
    CalendarContract.Events._ID,
    CalendarContract.Events.DELETED,
    CalendarContract.Events.DIRTY,
    CalendarContract.Events.MUTATORS,
    CalendarContract.Events._SYNC_ID,
    CalendarContract.Events.ORIGINAL_ID,
    CalendarContract.Events.ORIGINAL_SYNC_ID,
    CalendarContract.Events.ORIGINAL_ALL_DAY,
    CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
    CalendarContract.Events.SYNC_DATA1,
    CalendarContract.Events.SYNC_DATA2,
    CalendarContract.Events.SYNC_DATA3,
    CalendarContract.Events.SYNC_DATA4,
    CalendarContract.Events.SYNC_DATA5,
    CalendarContract.Events.SYNC_DATA6,
    CalendarContract.Events.SYNC_DATA7,
    CalendarContract.Events.SYNC_DATA8,
    CalendarContract.Events.SYNC_DATA9,
    CalendarContract.Events.SYNC_DATA10,
    CalendarContract.Events.CAL_SYNC1,
    CalendarContract.Events.CAL_SYNC2,
    CalendarContract.Events.CAL_SYNC3,
    CalendarContract.Events.CAL_SYNC4,
    CalendarContract.Events.CAL_SYNC5,
    CalendarContract.Events.CAL_SYNC6,
    CalendarContract.Events.CAL_SYNC7,
    CalendarContract.Events.CAL_SYNC8,
    CalendarContract.Events.CAL_SYNC9,
    CalendarContract.Events.CAL_SYNC10
)

/**
 * Covers title, description, location, color, status, start, end and duration, time zones,
 * all-day, access and availability, alarm and extended-property flags, recurrence rules and dates,
 * organizer and guest permissions; no name here appears in eventSyncColumns.
 */
val eventFields: List<String> = listOf(
    CalendarContract.Events.TITLE,
    CalendarContract.Events.DESCRIPTION,
    CalendarContract.Events.EVENT_LOCATION,
    CalendarContract.Events.EVENT_COLOR,
    CalendarContract.Events.STATUS,
    CalendarContract.Events.SELF_ATTENDEE_STATUS,
    CalendarContract.Events.DTSTART,
    CalendarContract.Events.DTEND,
    CalendarContract.Events.DURATION,
    CalendarContract.Events.EVENT_TIMEZONE,
    CalendarContract.Events.EVENT_END_TIMEZONE,
    CalendarContract.Events.ALL_DAY,
    CalendarContract.Events.ACCESS_LEVEL,
    CalendarContract.Events.AVAILABILITY,
    CalendarContract.Events.HAS_ALARM,
    CalendarContract.Events.HAS_EXTENDED_PROPERTIES,
    CalendarContract.Events.RRULE,
    CalendarContract.Events.RDATE,
    CalendarContract.Events.EXRULE,
    CalendarContract.Events.EXDATE,
    CalendarContract.Events.LAST_DATE,
    CalendarContract.Events.HAS_ATTENDEE_DATA,
    CalendarContract.Events.GUESTS_CAN_MODIFY,
    CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS,
    CalendarContract.Events.GUESTS_CAN_SEE_GUESTS,
    CalendarContract.Events.ORGANIZER,
    CalendarContract.Events.CAN_INVITE_OTHERS
)
