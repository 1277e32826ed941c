package app.attendee

import android.provider.CalendarContract

/**
 * Calendar columns used during the synchronization with third-party accounts.
 */
val syncColumns: Set<String> = setOf(
    CalendarContract.Calendars._COUNT,
    CalendarContract.Calendars.CAN_PARTIALLY_UPDATE,
    CalendarContract.Calendars.DELETED,
    CalendarContract.Calendars.DIRTY,
    CalendarContract.Calendars.MUTATORS,
    CalendarContract.Calendars._SYNC_ID,
    CalendarContract.Calendars.CAL_SYNC1,
    CalendarContract.Calendars.CAL_SYNC2,
    CalendarContract.Calendars.CAL_SYNC3,
    CalendarContract.Calendars.CAL_SYNC4,
    CalendarContract.Calendars.CAL_SYNC5,
    CalendarContract.Calendars.CAL_SYNC6,
    CalendarContract.Calendars.CAL_SYNC7,
    CalendarContract.Calendars.CAL_SYNC8,
    CalendarContract.Calendars.CAL_SYNC9,
    CalendarContract.Calendars.CAL_SYNC10
)

/**
 * [syncColumns] together with the row id column.
 */
val syncColumnsWithId: Set<String> = syncColumns.plus(CalendarContract.Events._ID)
