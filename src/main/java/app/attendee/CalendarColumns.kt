/*
 * Declares two fixed groups of calendar provider column names: event columns for the row id, the
 * original-instance links and the ten sync-data slots, and the reminder columns for minutes and
 * method.
 */
package app.attendee

import android.provider.CalendarContract

val preservedColumns = setOf(
    CalendarContract.Events._ID,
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
    CalendarContract.Events.SYNC_DATA10
)

/**
 * The two reminder fields, in this order: minutes first, then method.
 */
val reminderKeys = listOf(
    CalendarContract.Reminders.MINUTES,
    CalendarContract.Reminders.METHOD
)
