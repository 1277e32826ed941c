// Stand-in for the phone's Calendar provider (authority com.android.calendar), which Robolectric lacks. Calendars,
// events, attendees, reminders and extended properties are kept in SQLite (files/device-providers/calendar.db). It
// keeps the phone's rules that the app's writers meet: only a sync adapter (caller_is_syncadapter with the account in
// the URI) may insert a calendar or write the sync columns; no caller may write the calendar columns that the events
// view borrows; an event needs calendar_id, eventTimezone, dtstart, and exactly one of dtend and duration; deleting an
// event that was never synced removes it, while a synced one is only flagged deleted unless a sync adapter deletes it.
//
// URIs: calendars[/#], calendar_entities[/#], events[/#], event_entities[/#], attendees[/#], reminders[/#],
// extendedproperties[/#].
package stubs.device

import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract

class CalendarProviderStandIn : SqliteStandInProvider("calendar.db") {

    private class Kind(val table: String, val view: String, val contentUri: Uri)

    private companion object {
        val calendars = Kind("calendars", "calendars", CalendarContract.Calendars.CONTENT_URI)
        val events = Kind("events", "view_events", CalendarContract.Events.CONTENT_URI)
        val attendees = Kind("attendees", "attendees", CalendarContract.Attendees.CONTENT_URI)
        val reminders = Kind("reminders", "reminders", CalendarContract.Reminders.CONTENT_URI)
        val extended = Kind("extendedproperties", "extendedproperties", CalendarContract.ExtendedProperties.CONTENT_URI)

        /** Matched codes: the kind's index times two, plus one for a URI that ends in a row id. */
        val kinds = listOf(calendars, calendars, events, events, attendees, reminders, extended)
        val paths = listOf("calendars", "calendar_entities", "events", "event_entities", "attendees", "reminders",
            "extendedproperties")
        val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            paths.forEachIndexed { i, path ->
                addURI(CalendarContract.AUTHORITY, path, i * 2)
                addURI(CalendarContract.AUTHORITY, "$path/#", i * 2 + 1)
            }
        }

        val calSyncColumns = (1..10).map { "cal_sync$it" }

        /** The calendar columns the events view borrows from its calendar (Events.PROVIDER_WRITABLE_COLUMNS). */
        val borrowedCalendarColumns = listOf("account_name", "account_type") + calSyncColumns + listOf(
            "allowedReminders", "allowedAttendeeTypes", "allowedAvailability", "calendar_access_level",
            "calendar_color", "calendar_timezone", "canModifyTimeZone", "canOrganizerRespond",
            "calendar_displayName", "canPartiallyUpdate", "sync_events", "visible")

        /** Columns only a sync adapter may write (Calendars/Events.SYNC_WRITABLE_COLUMNS). */
        val calendarSyncColumns = listOf("account_name", "account_type", "_sync_id", "dirty", "mutators",
            "ownerAccount", "maxReminders", "allowedReminders", "canModifyTimeZone", "canOrganizerRespond",
            "canPartiallyUpdate", "calendar_location", "calendar_timezone", "calendar_access_level", "deleted") +
            calSyncColumns
        val eventSyncColumns = listOf("_sync_id", "dirty", "mutators") + (1..10).map { "sync_data$it" }

        val eventColumns = listOf("_sync_id", "dirty", "mutators", "lastSynced", "calendar_id", "title",
            "eventLocation", "description", "eventColor", "eventColor_index", "eventStatus", "selfAttendeeStatus",
            "dtstart", "dtend", "eventTimezone", "duration", "allDay", "accessLevel", "availability", "hasAlarm",
            "hasExtendedProperties", "rrule", "rdate", "exrule", "exdate", "original_id", "original_sync_id",
            "originalInstanceTime", "originalAllDay", "lastDate", "hasAttendeeData", "guestsCanModify",
            "guestsCanInviteOthers", "guestsCanSeeGuests", "organizer", "isOrganizer", "deleted", "eventEndTimezone",
            "customAppPackage", "customAppUri", "uid2445") + (1..10).map { "sync_data$it" }
    }

    override val schema = listOf(
        "CREATE TABLE IF NOT EXISTS calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, " +
            "account_type TEXT, _sync_id TEXT, dirty INTEGER NOT NULL DEFAULT 0, mutators TEXT, name TEXT, " +
            "calendar_displayName TEXT, calendar_color INTEGER, calendar_color_index TEXT, " +
            "calendar_access_level INTEGER NOT NULL DEFAULT 0, visible INTEGER NOT NULL DEFAULT 1, " +
            "sync_events INTEGER NOT NULL DEFAULT 0, calendar_location TEXT, calendar_timezone TEXT, " +
            "ownerAccount TEXT, isPrimary INTEGER, canOrganizerRespond INTEGER NOT NULL DEFAULT 1, " +
            "canModifyTimeZone INTEGER DEFAULT 1, canPartiallyUpdate INTEGER DEFAULT 0, maxReminders INTEGER DEFAULT 5, " +
            "allowedReminders TEXT DEFAULT '0,1', allowedAvailability TEXT DEFAULT '0,1', " +
            "allowedAttendeeTypes TEXT DEFAULT '0,1,2', deleted INTEGER NOT NULL DEFAULT 0, " +
            calSyncColumns.joinToString(", ") { "$it TEXT" } + ")",
        "CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY AUTOINCREMENT, _sync_id TEXT, " +
            "dirty INTEGER DEFAULT 0, mutators TEXT, lastSynced INTEGER DEFAULT 0, calendar_id INTEGER NOT NULL, " +
            "title TEXT, eventLocation TEXT, description TEXT, eventColor INTEGER, eventColor_index TEXT, " +
            "eventStatus INTEGER, selfAttendeeStatus INTEGER NOT NULL DEFAULT 0, dtstart INTEGER, dtend INTEGER, " +
            "eventTimezone TEXT, duration TEXT, allDay INTEGER NOT NULL DEFAULT 0, " +
            "accessLevel INTEGER NOT NULL DEFAULT 0, availability INTEGER NOT NULL DEFAULT 0, " +
            "hasAlarm INTEGER NOT NULL DEFAULT 0, hasExtendedProperties INTEGER NOT NULL DEFAULT 0, rrule TEXT, " +
            "rdate TEXT, exrule TEXT, exdate TEXT, original_id INTEGER, original_sync_id TEXT, " +
            "originalInstanceTime INTEGER, originalAllDay INTEGER, lastDate INTEGER, " +
            "hasAttendeeData INTEGER NOT NULL DEFAULT 0, guestsCanModify INTEGER NOT NULL DEFAULT 0, " +
            "guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1, guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1, " +
            "organizer TEXT, isOrganizer INTEGER, deleted INTEGER NOT NULL DEFAULT 0, eventEndTimezone TEXT, " +
            "customAppPackage TEXT, customAppUri TEXT, uid2445 TEXT, " +
            (1..10).joinToString(", ") { "sync_data$it TEXT" } + ")",
        "CREATE TABLE IF NOT EXISTS attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, " +
            "attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER, attendeeRelationship INTEGER, " +
            "attendeeType INTEGER, attendeeIdentity TEXT, attendeeIdNamespace TEXT)",
        "CREATE TABLE IF NOT EXISTS reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, " +
            "minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS extendedproperties (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "event_id INTEGER NOT NULL, name TEXT, value TEXT)",
        "CREATE VIEW IF NOT EXISTS view_events AS SELECT e._id AS _id, " +
            eventColumns.joinToString("") { "e.$it AS $it, " } +
            borrowedCalendarColumns.joinToString("") { "c.$it AS $it, " } + "c.ownerAccount AS ownerAccount, " +
            "c.maxReminders AS maxReminders FROM events e JOIN calendars c ON c._id = e.calendar_id",
    )

    private fun kindOf(uri: Uri): Pair<Kind, Long?> {
        val code = matcher.match(uri)
        require(code >= 0) { "Unknown URI $uri" }
        return kinds[code / 2] to (if (code % 2 == 1) ContentUris.parseId(uri) else null)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (kind, id) = kindOf(uri)
        return select(uri, kind.view, projection, id?.let { "_id = $it" }, emptyList(), selection, selectionArgs, sortOrder)
    }

    override fun getType(uri: Uri): String? = when (kindOf(uri).first) {
        calendars -> "vnd.android.cursor.dir/calendars"
        events -> "vnd.android.cursor.dir/event"
        else -> null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = inTransaction {
        val (kind, id) = kindOf(uri)
        require(id == null && !uri.pathSegments[0].endsWith("_entities")) { "Cannot insert into $uri" }
        val sync = isSyncAdapter(uri)
        val row = values.copy()
        checkWritable(kind, row, sync)
        when (kind) {
            calendars -> {
                require(sync) { "Only sync adapters may insert calendars: $uri" }
                val account = uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME)
                val accountType = uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE)
                require(account != null && accountType != null) { "Sync adapters must name the account in $uri" }
                if (!row.containsKey("account_name")) row.put("account_name", account)
                if (!row.containsKey("account_type")) row.put("account_type", accountType)
            }
            events -> {
                if (!sync) {
                    validateEvent(row)
                    row.put("dirty", 1)
                }
            }
            else -> require(row.getAsLong("event_id") != null) { "${kind.table} values must name an event_id" }
        }
        val newId = db.insertOrThrow(kind.table, null, row)
        when (kind) {
            reminders -> db.execSQL("UPDATE events SET hasAlarm = 1 WHERE _id = ?", arrayOf(row.getAsLong("event_id")))
            extended -> db.execSQL("UPDATE events SET hasExtendedProperties = 1 WHERE _id = ?", arrayOf(row.getAsLong("event_id")))
        }
        val inserted = ContentUris.withAppendedId(kind.contentUri, newId)
        notifyChange(inserted, CalendarContract.CONTENT_URI)
        inserted
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = inTransaction {
        val (kind, id) = kindOf(uri)
        val sync = isSyncAdapter(uri)
        val row = values.copy()
        checkWritable(kind, row, sync)
        if ((kind === events || kind === calendars) && !sync) row.put("dirty", 1)
        val ids = idsOf(kind.view, id?.let { "_id = $it" }, emptyList(), selection, selectionArgs)
        if (ids.isNotEmpty() && row.size() > 0) db.update(kind.table, row, inList("_id", ids), null)
        if (ids.isNotEmpty()) notifyChange(uri, CalendarContract.CONTENT_URI)
        ids.size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = inTransaction {
        val (kind, id) = kindOf(uri)
        val sync = isSyncAdapter(uri)
        val ids = idsOf(kind.view, id?.let { "_id = $it" }, emptyList(), selection, selectionArgs)
        if (ids.isNotEmpty()) {
            when (kind) {
                calendars -> {
                    deleteEvents(queryLongs("SELECT _id FROM events WHERE ${inList("calendar_id", ids)}"))
                    db.delete("calendars", inList("_id", ids), null)
                }
                events -> if (sync) {
                    deleteEvents(ids)
                } else {
                    // Never synced: nothing to tell a server, so the row goes; else it waits for its sync adapter.
                    deleteEvents(queryLongs("SELECT _id FROM events WHERE ${inList("_id", ids)} AND _sync_id IS NULL"))
                    db.execSQL("UPDATE events SET deleted = 1, dirty = 1 WHERE ${inList("_id", ids)}")
                }
                else -> db.delete(kind.table, inList("_id", ids), null)
            }
            notifyChange(uri, CalendarContract.CONTENT_URI)
        }
        ids.size
    }

    private fun deleteEvents(ids: List<Long>) {
        if (ids.isEmpty()) return
        listOf("attendees", "reminders", "extendedproperties").forEach { db.delete(it, inList("event_id", ids), null) }
        db.delete("events", inList("_id", ids), null)
    }

    private fun checkWritable(kind: Kind, row: ContentValues, sync: Boolean) {
        if (kind === events) {
            borrowedCalendarColumns.firstOrNull(row::containsKey)?.let {
                throw IllegalArgumentException("Only the provider may write to $it")
            }
        }
        if (!sync) {
            val syncOnly = when (kind) {
                calendars -> calendarSyncColumns
                events -> eventSyncColumns
                else -> emptyList()
            }
            syncOnly.firstOrNull(row::containsKey)?.let { throw IllegalArgumentException("Only sync adapters may write to $it") }
        }
    }

    private fun validateEvent(row: ContentValues) {
        require(!row.getAsString("calendar_id").isNullOrEmpty()) { "Event values must include a calendar_id" }
        require(!row.getAsString("eventTimezone").isNullOrEmpty()) { "Event values must include an eventTimezone" }
        require(row.getAsLong("dtstart") != null) { "DTSTART cannot be empty." }
        val hasDtend = row.getAsLong("dtend") != null
        val hasDuration = !row.getAsString("duration").isNullOrEmpty()
        require(hasDtend || hasDuration) { "DTEND and DURATION cannot both be null for an event." }
        require(!(hasDtend && hasDuration)) { "Cannot have both DTEND and DURATION in an event" }
    }
}
