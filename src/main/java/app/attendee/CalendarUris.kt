package app.attendee

import android.net.Uri
import android.provider.CalendarContract

/**
 * Kept as a public entry point over buildSyncAdapterUri.
 */
fun asSyncAdapter(uri: Uri, account: String, accountType: String): Uri {
    return buildSyncAdapterUri(uri, account, accountType)
}

/**
 * Build and return a new [Uri] through which the Calendar provider
 * performs database operations on behalf of a SyncAdapter of the given account.
 *
 * @param uri the original Calendar provider URI to perform operations on.
 */
private fun buildSyncAdapterUri(uri: Uri, account: String, accountType: String): Uri {
    // With CALLER_IS_SYNCADAPTER the provider also needs the account name and type, and they must
    // match the rows being written.
    return uri.buildUpon()
        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account)
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
        .build()
}

/**
 * Calendar fields that must be set when inserting a calendar.
 */
val calendarFields: List<String> = listOf(
    CalendarContract.Calendars.ACCOUNT_NAME,
    CalendarContract.Calendars.ACCOUNT_TYPE,
    CalendarContract.Calendars.NAME,
    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
    CalendarContract.Calendars.CALENDAR_COLOR,
    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
    CalendarContract.Calendars.OWNER_ACCOUNT
)
