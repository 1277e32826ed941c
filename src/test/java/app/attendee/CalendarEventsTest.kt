package app.attendee

import android.app.Application
import android.content.ContentValues
import android.provider.CalendarContract
import android.provider.CalendarContract.Attendees
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import app.database.cursor.collectToList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.device.DeviceProviders

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CalendarEventsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val resolver = context.contentResolver

    @Before
    fun providers() {
        DeviceProviders.install(context)
    }

    private fun calendar(vararg without: String) = CalendarResource(ContentValues().apply {
        put(Calendars.ACCOUNT_NAME, "Ann")
        put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
        put(Calendars.NAME, "personal")
        put(Calendars.CALENDAR_DISPLAY_NAME, "Personal")
        put(Calendars.CALENDAR_COLOR, 0xFF3366)
        put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
        put(Calendars.OWNER_ACCOUNT, "ann@example.com")
        put(Calendars._SYNC_ID, "server-1")
        without.forEach(::remove)
    })

    @Test
    fun aCalendarIsInsertedForItsAccountAndReadBack() {
        val inserted = CalendarRepository.insertCalendar(resolver, calendar())
        val id = inserted.getAsLong(Calendars._ID)

        // The sync column is left behind; the account comes along.
        assertEquals(null, inserted.getAsString(Calendars._SYNC_ID))
        val listed = CalendarRepository.openIterator(context).collectToList().single()
        assertEquals(id, listed.id)
        assertEquals("Ann", listed.accountName)
        assertEquals(listOf("ann@example.com"), CalendarRepository.getLocalAccountNames(resolver))
        assertEquals(setOf(id), CalendarRepository.queryCalendars(resolver, QueryArgs("${Calendars.NAME} = ?", arrayOf("personal"))).map { it.id }.toSet())
        assertTrue(CalendarRepository.existsOnDevice(context, id))
        assertFalse(CalendarRepository.existsOnDevice(context, id + 1))

        try {
            CalendarRepository.insertCalendar(resolver, calendar(Calendars.OWNER_ACCOUNT))
            throw AssertionError("a calendar without an owner was inserted")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun eventsAreReadWithAttendeesAndRemindersAndWrittenBackUnchanged() {
        val calendarId = CalendarRepository.insertCalendar(resolver, calendar()).getAsLong(Calendars._ID)
        // Two events put on the device by a calendar app, one with an attendee and a reminder.
        for ((title, start) in listOf("Dentist" to 1_700_000_000_000, "Lunch" to 1_700_100_000_000)) {
            val event = resolver.insert(Events.CONTENT_URI, ContentValues().apply {
                put(Events.CALENDAR_ID, calendarId)
                put(Events.TITLE, title)
                put(Events.DTSTART, start)
                put(Events.DTEND, start + 3_600_000)
                put(Events.EVENT_TIMEZONE, "UTC")
            })!!.lastPathSegment
            if (title == "Dentist") {
                resolver.insert(Attendees.CONTENT_URI, ContentValues().apply {
                    put(Attendees.EVENT_ID, event)
                    put(Attendees.ATTENDEE_NAME, "Bob")
                    put(Attendees.ATTENDEE_EMAIL, "bob@example.com")
                    put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_REQUIRED)
                })
                resolver.insert(Reminders.CONTENT_URI, ContentValues().apply {
                    put(Reminders.EVENT_ID, event)
                    put(Reminders.MINUTES, 15)
                    put(Reminders.METHOD, Reminders.METHOD_ALERT)
                })
            }
        }

        val backedUp = CalendarEventLoader.openIterator(context).collectToList().sortedBy { it.dtstart }
        assertEquals(listOf("Dentist", "Lunch"), backedUp.map { it.title })
        assertEquals(listOf("bob@example.com"), backedUp[0].attendees.map { it.values.getAsString(Attendees.ATTENDEE_EMAIL) })
        assertEquals(listOf(15), backedUp[0].reminders.map { it.values.getAsInteger(Reminders.MINUTES) })
        assertTrue(CalendarEventLoader.existsOnDevice(context, backedUp[0].id))

        // The restore empties the calendar, then writes the backed-up events into it.
        CalendarEventLoader.deleteEvents(resolver, setOf(calendarId))
        assertFalse(CalendarEventLoader.existsOnDevice(context, backedUp[0].id))
        val result = CalendarEventLoader.insertEvents(resolver, backedUp)
        assertEquals(2, result.savedResources.size)
        assertTrue(result.failedResources.isEmpty())

        val restored = CalendarEventLoader.openIterator(context).collectToList().sortedBy { it.dtstart }
        assertEquals("Bob", restored[0].attendees.single().values.getAsString(Attendees.ATTENDEE_NAME))
        // Each restored event has the version it was backed up with, so nothing counts as changed.
        assertEquals(backedUp.map { it.version }, restored.map { it.version })
        assertFalse(restored.map { it.id }.any { it in backedUp.map(EventResource::id) })
    }
}
