package app.database.cursor

import java.util.Calendar

// Accepts the time in seconds or microseconds as well as in milliseconds
fun normalizeTimestamp(calendar: Calendar, time: Long): Calendar
{
    calendar.timeInMillis = time
    // 1_700_000_000 read as milliseconds lands in January 1970, so it is taken as seconds.
    if (calendar[Calendar.YEAR] <= 1970) {
        calendar.timeInMillis = 1000 * time
    }
    // Microsecond values land past year 10000.
    if (calendar[Calendar.YEAR] > 10000) {
        calendar.timeInMillis = time / 1000
    }
    return calendar
}
