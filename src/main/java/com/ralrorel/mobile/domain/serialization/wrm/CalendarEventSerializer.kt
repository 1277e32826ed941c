/*
 * Converts calendar and event metadata maps into Android CalendarContract content values, and
 * turns calendar and event resources back into JSON records and added items. A map whose
 * "Platform" entry is "iOS" goes through the parseIos* functions, which keep only the keys listed
 * in the property maps and convert the values: colors, access level, dates, time zone, status and
 * recurrence rules. Any other map goes straight to toContentValues. Events carry attendee and
 * reminder sets. Those sets are stored under "atendees" and "reminders" by toEventResourceRecord
 * and read back from the same keys by parseEvent. Bad input raises ParseException, and the helpers
 * at the end do the type checks and casts.
 */
package com.ralrorel.mobile.domain.serialization.wrm

import android.content.ContentValues
import android.provider.CalendarContract
import analysis.ResourceType
import app.attendee.AttendeeValues
import app.attendee.CalendarResource
import app.attendee.EventRecord
import app.attendee.EventResource
import com.ralrorel.mobile.domain.serialization.ParseException
import com.google.gson.Gson
import com.google.gson.JsonArray
import items.AddedItem
import items.JsonMetadata
import items.formatRecurrenceRuleDate
import items.getContentValuesList
import items.toContentValues
import items.toJsonObject
import items.mapToJsonObject
import java.util.TimeZone

/**
 * Keys of an iOS calendar map mapped to calendar columns; parseIosCalendar drops any key not
 * listed here.
 */
private val CALENDAR_PROPERTY_MAP = mapOf(
    "Title" to CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
    "Color" to CalendarContract.Calendars.CALENDAR_COLOR,
    "AllowsContectModifications" to CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
)

/**
 * Keys of an iOS event map mapped to event columns; parseIosEvent converts the RRULE,
 * DTSTART/DTEND, timezone and status values and copies the rest unchanged.
 */
private val EVENT_PROPERTY_MAP = mapOf(
    "Title" to CalendarContract.Events.TITLE,
    "Location" to CalendarContract.Events.EVENT_LOCATION,
    "StartDate" to CalendarContract.Events.DTSTART,
    "EndData" to CalendarContract.Events.DTEND,
    "TimeZone" to CalendarContract.Events.EVENT_TIMEZONE,
    "AllDay" to CalendarContract.Events.ALL_DAY,
    "Status" to CalendarContract.Events.STATUS,
    "RecurrenceRules" to CalendarContract.Events.RRULE,
)

/**
 * Keys of an iOS attendee map mapped to attendee columns; "URL" supplies the email column after
 * its "mailto:" prefix is removed.
 */
private val ATTENDEE_PROPERTY_MAP = mapOf(
    "Name" to CalendarContract.Attendees.ATTENDEE_NAME,
    "Role" to CalendarContract.Attendees.ATTENDEE_TYPE,
    "Status" to CalendarContract.Attendees.ATTENDEE_STATUS,
    "URL" to CalendarContract.Attendees.ATTENDEE_EMAIL,
)

/**
 * Index 0 is Sunday, so weekdayCode maps 1 to "SU" and 7 to "SA".
 */
private val WEEKDAYS = listOf(
    "SU", "MO", "TU", "WE", "TH", "FR", "SA"
)

/**
 * Parses a calendar from either the iOS shape or a map whose keys are already column names.
 */
fun parseCalendar(metadata: Map<String, Any?>): CalendarResource {
    if (metadata["Platform"] == "iOS") {
        return parseIosCalendar(metadata)
    }

    // The conversion signals a bad value with IllegalArgumentException, and this wraps it as
    // ParseException so callers only handle one exception type.
    val values = try {
        metadata.toContentValues()
    } catch (e: IllegalArgumentException) {
        throw ParseException("Couldn't parse the calendar metadata", e)
    }

    return CalendarResource(values)
}

/**
 * The non-iOS path reads back what toEventResourceRecord writes: the attendee and reminder lists
 * sit under "atendees" and "reminders" next to the event columns.
 */
fun parseEvent(metadata: Map<String, Any?>): EventResource {
    if (metadata["Platform"] == "iOS") {
        return parseIosEvent(metadata)
    }

    // Attendees and reminders go into sets, so two entries that compare equal are kept once.
    val attendees = mutableSetOf<AttendeeValues>()
    for (atendee in metadata.getContentValuesList("atendees")) {
        attendees += AttendeeValues(atendee)
    }

    val reminders = mutableSetOf<EventRecord>()
    for (reminder in metadata.getContentValuesList("reminders")) {
        reminders += EventRecord(reminder)
    }

    // The two list keys are removed first, so only the flat event columns reach toContentValues.
    val values = try {
        (metadata - setOf("atendees", "reminders")).toContentValues()
    } catch (e: IllegalArgumentException) {
        throw ParseException("Couldn't parse the calendar metadata", e)
    }
    return EventResource(values, attendees, reminders)
}

/**
 * Builds calendar content values from an iOS calendar map and fills in the name, account, owner
 * and time zone columns itself; it throws ParseException when no title is present.
 */
fun parseIosCalendar(metadata: Map<String, Any?>): CalendarResource {
    // Returning null for an unmapped key makes mapNotNull drop that key.
    val values = metadata.mapNotNull { (key, value) ->
        val column = CALENDAR_PROPERTY_MAP[key] ?: return@mapNotNull null
        return@mapNotNull when (column) {
            CalendarContract.Calendars.CALENDAR_COLOR -> {
                // The color must be a map with string keys; if the type check fails here it raises
                // IllegalArgumentException, not ParseException.
                val color = value.requireMap().typed<String, Any?>()

                val alpha = color["Alpha"] as? Number
                val blue = color["Blue"] as? Number
                val green = color["Green"] as? Number
                val red = color["Red"] as? Number

                // All four channels are required, and each must be a Number in the 0..1 range used
                // by color().
                if (alpha == null || blue == null || green == null || red == null) {
                    throw ParseException("Not all color values are present or have correct values: $color")
                }

                // Packs the channels into one ARGB Int in the order alpha, red, green, blue.
                // Example: alpha 1, red 1, green 0, blue 0 gives 0xFFFF0000, which is a negative
                // Int.
                val argb = alpha.color() shl 24 or (
                        red.color() shl 16
                        ) or (
                        green.color() shl 8
                        ) or
                        blue.color()
                column to argb
            }
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL -> {
                // Only a value equal to the integer 0 gives read-only access; any other value,
                // including null, gives owner access.
                val accessLevel = if (value == 0) {
                    CalendarContract.Calendars.CAL_ACCESS_READ
                } else {
                    CalendarContract.Calendars.CAL_ACCESS_OWNER
                }
                column to accessLevel
            }
            else -> {
                column to value
            }
        }
    }.toMap()

    // The title is the only required key, because NAME is copied from it below.
    if (!values.keys.contains(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)) {
        throw ParseException("Calendar doesn't have a name")
    }

    val contentValues = try {
        values.toContentValues()
    } catch (e: IllegalArgumentException) {
        throw ParseException("Couldn't parse the calendar metadata", e)
    }

    // NAME is set to the same text as the display name.
    contentValues.put(
        CalendarContract.Calendars.NAME,
        contentValues.getAsString(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
    )

    // Every iOS calendar is given these fixed account values and a null owner account.
    contentValues.put(CalendarContract.Calendars.ACCOUNT_NAME, "default")
    contentValues.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.android.contacts.default")
    contentValues.put(CalendarContract.Calendars.OWNER_ACCOUNT, null as String?)

    // The calendar uses the device's default time zone at parse time, not one taken from the
    // input.
    contentValues.put(
        CalendarContract.Calendars.CALENDAR_TIME_ZONE,
        TimeZone.getDefault().id
    )

    return CalendarResource(contentValues)
}

/**
 * Builds event content values from an iOS event map. It parses attendees and alarms first, so an
 * error in either one stops the whole event.
 */
private fun parseIosEvent(metadata: Map<String, Any?>): EventResource {
    val attendees = parseAttendees(metadata)
    val alarms = parseAlarms(metadata)

    // A null result from the when below, such as an empty rule list, leaves that column out of the
    // event.
    val values = metadata.mapNotNull { (key, value) ->
        val column = EVENT_PROPERTY_MAP[key] ?: return@mapNotNull null
        return@mapNotNull when (column) {
            CalendarContract.Events.RRULE -> {
                // Only the first recurrence rule is used and any later rules are ignored; an empty
                // collection means no RRULE column.
                val firstRule = value.requireCollection(key).firstOrNull()
                if (firstRule == null) {
                    null
                } else {
                    val rule = firstRule.requireMap().typed<String, Any>()

                    // End values must all be Numbers. EndDate is passed on in milliseconds and
                    // later divided by 1000; when "End" is missing, both values stay null.
                    val (recurrenceEndDate, occurrenceCount) = rule["End"]?.let { end ->
                        val endMap = end.requireMap().typed<String, Number>()
                        Pair(
                            endMap["EndDate"]?.toLong(),
                            endMap["OccurenceCount"]?.toLong()
                        )
                    } ?: Pair(null, null)

                    // Each entry becomes a (weekday, week number) pair. A missing DayOfWeek
                    // throws, and a missing WeekNumber stays null.
                    val daysOfTheWeek = (rule["DaysOfTheWeek"]?.castTo<Collection<*>>("DaysOfTheWeek")
                        ?.map { it.castTo<Map<*, *>>(null) } ?: emptyList())
                        .map {
                            val dayOfWeek = it.typed<String, Number>()
                            val day = dayOfWeek["DayOfWeek"]?.toLong()
                                ?: throw ParseException("Missing day of the week")
                            val weekNumber = dayOfWeek["WeekNumber"]?.toLong()
                            Pair(day, weekNumber)
                        }

                    // Frequency is the only required rule field; the list fields below become
                    // empty lists when their key is missing.
                    val frequency = rule["Frequency"]?.castTo<Long>("Frequency")
                        ?: throw ParseException("Event frequency not specified")
                    val interval = rule["Interval"]?.castTo<Long>("Interval")
                    val firstDayOfTheWeek = rule["FirstDayOfTheWeek"]?.castTo<Long>("FirstDayOfTheWeek")
                    val daysOfTheMonth = rule["DaysOfTheMonth"].toLongList("DaysOfTheMonth")
                    val daysOfTheYear = rule["DaysOfTheYear"].toLongList("DaysOfTheYear")
                    val weeksOfTheYear = rule["WeeksOfTheYear"].toLongList("WeeksOfTheYear")
                    val monthsOfTheYear = rule["MonthsOfTheYear"].toLongList("MonthsOfTheYear")
                    val setPositions = rule["SetPositions"].toLongList("SetPositions")

                    val ruleString = buildRecurrenceRule(
                        frequency = frequency,
                        recurrenceEndDate = recurrenceEndDate,
                        occurrenceCount = occurrenceCount,
                        interval = interval,
                        firstDayOfTheWeek = firstDayOfTheWeek,
                        daysOfTheWeek = daysOfTheWeek,
                        daysOfTheMonth = daysOfTheMonth,
                        daysOfTheYear = daysOfTheYear,
                        weeksOfTheYear = weeksOfTheYear,
                        monthsOfTheYear = monthsOfTheYear,
                        setPositions = setPositions
                    )

                    column to ruleString
                }
            }
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND -> {
                // Divides the input by 1000; for example, 1700000000000 becomes 1700000000.
                column to (value.castTo<Long>(key) / 1000L)
            }
            CalendarContract.Events.EVENT_TIMEZONE -> {
                val timeZoneSeconds = value.castTo<Long>(key)
                // Whole hours are taken from the offset in seconds by integer division, so 7200
                // becomes "GMT2", -18000 becomes "GMT-5" and 5400 becomes "GMT1".
                val timeZoneId = "GMT${timeZoneSeconds / 3600}"
                column to timeZoneId
            }
            CalendarContract.Events.STATUS -> {
                // iOS codes 0 and 2 both map to tentative, 1 to confirmed and 3 to canceled; any
                // other code throws.
                val status = when (val iosStatus = value.castTo<Long>(key)) {
                    0L, 2L -> CalendarContract.Events.STATUS_TENTATIVE
                    1L -> CalendarContract.Events.STATUS_CONFIRMED
                    3L -> CalendarContract.Events.STATUS_CANCELED
                    else -> throw ParseException("iOS event status is invalid: $iosStatus")
                }
                column to status
            }
            else -> {
                column to value
            }
        }
    }.toMap()

    val contentValues = try {
        values.toContentValues()
    } catch (e: IllegalArgumentException) {
        throw ParseException("Couldn't parse the event metadata", e)
    }

    // If the input has no time zone, the device default is used.
    if (!contentValues.containsKey(CalendarContract.Events.EVENT_TIMEZONE)) {
        contentValues.put(
            CalendarContract.Events.EVENT_TIMEZONE,
            TimeZone.getDefault().id
        )
    }

    return EventResource(contentValues, attendees, alarms)
}

/**
 * Each element of the "Attendees" list becomes one AttendeeValues. Unknown keys are dropped, and
 * the status and type codes are translated.
 */
private fun parseAttendees(metadata: Map<String, Any?>): Set<AttendeeValues> {
    return metadata.parseList("Attendees") { mapValues ->
        mapValues.mapNotNull { (key, value) ->
            val column = ATTENDEE_PROPERTY_MAP[key] ?: return@mapNotNull null
            return@mapNotNull when (column) {
                CalendarContract.Attendees.ATTENDEE_STATUS -> {
                    // Several iOS codes map to the same column value: 0, 6 and 7 give none, and 2
                    // and 5 give accepted.
                    val status = when (val iosStatus = value.castTo<Long>(key)) {
                        0L, 6L, 7L -> CalendarContract.Attendees.ATTENDEE_STATUS_NONE
                        1L -> CalendarContract.Attendees.ATTENDEE_STATUS_INVITED
                        2L, 5L -> CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED
                        3L -> CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED
                        4L -> CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE
                        else -> throw ParseException("iOS attendee status is invalid: $iosStatus")
                    }

                    column to status
                }
                CalendarContract.Attendees.ATTENDEE_TYPE -> {
                    // Codes 1 and 3 both give required, and 0 gives RELATIONSHIP_NONE.
                    val type = when (val iosType = value.castTo<Long>(key)) {
                        0L -> CalendarContract.Attendees.RELATIONSHIP_NONE
                        1L, 3L -> CalendarContract.Attendees.TYPE_REQUIRED
                        2L -> CalendarContract.Attendees.TYPE_OPTIONAL
                        4L -> CalendarContract.Attendees.TYPE_RESOURCE
                        else -> throw ParseException("iOS attendee type is invalid: $iosType")
                    }

                    column to type
                }
                CalendarContract.Attendees.ATTENDEE_EMAIL -> {
                    val rawEmail = value.castTo<String>(key)

                    // Attendees without a mail address are skipped entirely
                    if (!rawEmail.startsWith("mailto:")) {
                        // This returns from the whole transform lambda, so parseList drops this
                        // attendee rather than just this one column.
                        return@parseList null
                    }
                    // Removes the seven characters of "mailto:" and keeps the rest as the email.
                    column to rawEmail.substring(7)
                }
                else -> {
                    column to value
                }
            }
        }.toMap().let {
            // The map is converted only after every key has been translated; a conversion failure
            // is wrapped as ParseException.
            try {
                it.toContentValues()
            } catch (e: IllegalArgumentException) {
                throw ParseException("Couldn't parse the attendee metadata", e)
            }
        }.let { values ->
            AttendeeValues(values)
        }
    }
}

/**
 * Turns each element of the "Alarms" list into one reminder that uses the default method; an alarm
 * without RelativeOffset is skipped.
 */
private fun parseAlarms(metadata: Map<String, Any?>): Set<EventRecord> {
    return metadata.parseList("Alarms") { mapValues ->
        val offset = mapValues["RelativeOffset"] ?: return@parseList null
        // The minus sign applies to the offset before the division, and 60,000,000 units count as
        // one minute, so an offset of -900000000 gives 15 minutes.
        val minutes = -offset.castTo<Long>("RelativeOffset") / 60_000_000
        val reminder = ContentValues()
        reminder.put(CalendarContract.Reminders.MINUTES, minutes)
        reminder.put(
            CalendarContract.Reminders.METHOD,
            CalendarContract.Reminders.METHOD_DEFAULT
        )
        EventRecord(reminder)
    }
}

/**
 * Serializes the entity with Gson. The same metadata object is both nested inside the entity JSON
 * and returned as metadataObject.
 */
fun toCalendarResourceRecord(resource: CalendarResource): JsonMetadata {
    val metadata = resource.knownFields.mapToJsonObject()
    val entity = CalendarEntity(
        id = resource.id.toString(),
        displayName = resource.label,
        sourceId = toDisplayString(Account2(resource.label, resource.description2)),
        metadata = metadata
    )
    // A new Gson is created on each call, and the entity is converted to a tree rather than a
    // string.
    val jsonEntity = Gson().toJsonTree(entity).asJsonObject
    return JsonMetadata(
        id = resource.id.toString(),
        jsonObject = jsonEntity,
        metadataObject = metadata
    )
}

/**
 * The event's columns, attendees and reminders are combined into one JSON object, so parseEvent
 * can later rebuild the event from it.
 */
fun toEventResourceRecord(resource: EventResource): JsonMetadata {
    val account = accountFromResource(resource)
    val metadata = resource.values.toJsonObject()

    // The key names here must match the ones parseEvent removes and reads.
    metadata.add("atendees", JsonArray().apply {
        resource.attendees.map { it.values.toJsonObject() }.forEach {
            add(it)
        }
    })

    metadata.add("reminders", JsonArray().apply {
        resource.reminders.map { it.values.toJsonObject() }.forEach {
            add(it)
        }
    })

    // A missing title becomes an empty display name, and the version is stored as the modification
    // tag.
    val entity = EventEntity(
        id = resource.id.toString(),
        displayName = resource.title ?: "",
        sourceId = toDisplayString(account),
        calendarId = resource.calendarId.toString(),
        modificationTag = resource.version.toString(),
        metadata = metadata
    )

    val jsonEntity = Gson().toJsonTree(entity).asJsonObject
    return JsonMetadata(
        id = resource.id.toString(),
        jsonObject = jsonEntity,
        metadataObject = metadata
    )
}

/**
 * The parent path is the description followed by the label, and the resource version is used as
 * the hash.
 */
fun toCalendarResourceItem(resource: CalendarResource): AddedItem<Long> {
    val record = toCalendarResourceRecord(resource)

    return AddedItem(
        id = resource.id,
        type = ResourceType.CALENDAR,
        parentPath = listOf(
            resource.description2,
            resource.label,
        ),
        hash = resource.version,
        resourceData = record.toJsonString()
    )
}

/**
 * The parent path is the account's path list with the calendar id appended, so each event sits
 * under its calendar.
 */
fun toEventResourceItem(resource: EventResource): AddedItem<Long> {
    val record = toEventResourceRecord(resource)

    val account = accountFromResource(resource)
    // The list is copied into a mutable list before the calendar id is added.
    val resourcePath = account.toPathList().toMutableList()
    resourcePath.add(resource.calendarId.toString())

    return AddedItem(
        id = resource.id,
        type = ResourceType.CALENDAR_EVENT,
        parentPath = resourcePath,
        hash = resource.version,
        resourceData = record.toJsonString()
    )
}

/**
 * Builds an RRULE string from the iOS rule fields. Null values and empty lists leave their part
 * out, and a frequency outside 0..3 throws.
 */
private fun buildRecurrenceRule(
    frequency: Long,
    recurrenceEndDate: Long?,
    occurrenceCount: Long?,
    interval: Long?,
    firstDayOfTheWeek: Long?,
    daysOfTheWeek: List<Pair<Long, Long?>>,
    daysOfTheMonth: List<Long>,
    daysOfTheYear: List<Long>,
    weeksOfTheYear: List<Long>,
    monthsOfTheYear: List<Long>,
    setPositions: List<Long>,
): String {
    // mutableMapOf keeps insertion order, so FREQ always comes first and the other parts follow in
    // the order the code adds them.
    val rules = mutableMapOf<String, String>()

    when (frequency) {
        0L -> rules["FREQ"] = "DAILY"
        1L -> rules["FREQ"] = "WEEKLY"
        2L -> rules["FREQ"] = "MONTHLY"
        3L -> rules["FREQ"] = "YEARLY"
        else -> throw ParseException("Invalid event frequency: $frequency")
    }

    // Converts the end date from milliseconds to seconds before formatting UNTIL.
    if (recurrenceEndDate != null) {
        val seconds = recurrenceEndDate / 1_000L
        rules["UNTIL"] = formatRecurrenceRuleDate(seconds)
    }

    // A count of 0 is treated as no count.
    if (occurrenceCount != null && occurrenceCount != 0L) {
        rules["COUNT"] = occurrenceCount.toString()
    }

    if (interval != null) {
        rules["INTERVAL"] = interval.toString()
    }

    if (firstDayOfTheWeek != null) {
        rules["WKST"] = firstDayOfTheWeek.weekdayCode()
    }

    // A week number goes before the day code. For example, (6, -1) gives "-1FR", and (2, null) or
    // (2, 0) gives "MO".
    if (daysOfTheWeek.isNotEmpty()) {
        val daysCode = daysOfTheWeek.joinToString(",") { (day, count) ->
            val countCode = if (count != null && count != 0L) {
                count.toString()
            } else {
                ""
            }
            countCode + day.weekdayCode()
        }
        rules["BYDAY"] = daysCode
    }

    if (daysOfTheMonth.isNotEmpty()) {
        val days = daysOfTheMonth.joinToString(",")
        rules["BYMONTHDAY"] = days
    }

    if (daysOfTheYear.isNotEmpty()) {
        val days = daysOfTheYear.joinToString(",")
        rules["BYYEARDAY"] = days
    }

    if (weeksOfTheYear.isNotEmpty()) {
        val weeks = weeksOfTheYear.joinToString(",")
        rules["BYWEEKNO"] = weeks
    }

    if (monthsOfTheYear.isNotEmpty()) {
        val months = monthsOfTheYear.joinToString(",")
        rules["BYMONTH"] = months
    }

    if (setPositions.isNotEmpty()) {
        val positions = setPositions.joinToString(",")
        rules["BYSETPOS"] = positions
    }

    // Example: frequency 1, interval 2 and days (2, null) and (4, null) give
    // "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE".
    return rules.map { "${it.key}=${it.value}" }.joinToString(";")
}

/**
 * Valid input is 1..7; 0, 8 or any other value is out of range for the list and throws.
 */
private fun Long.weekdayCode(): String {
    return WEEKDAYS.getOrNull(toInt() - 1)
        ?: throw ParseException("Invalid first day of the week: $this")
}

// Converts a color component in the 0..1 range to a byte value
private fun Number.color(): Int {
    // Adding 0.5 before truncating rounds to the nearest value, so 0.5 gives 128 and 1.0 gives
    // 255.
    return (toFloat() * 255.0f + 0.5f).toInt()
}

/**
 * Null gives an empty list. Otherwise every element must be a Long or an Int, or the call throws.
 */
private fun Any?.toLongList(name: String): List<Long> {
    return this?.castTo<Collection<*>>(name)?.map {
        it.castTo<Long>(null)
    } ?: emptyList()
}

private fun Any?.requireMap(): Map<*, *> {
    return this as? Map<*, *> ?: throw ParseException("Value is not a map: $this")
}

private fun Any?.requireCollection(key: String): Collection<*> {
    return this as? Collection<*> ?: throw ParseException("Value at key $key is not a collection")
}

/**
 * Checks every key and value at runtime before the unchecked cast. A failure throws
 * IllegalArgumentException from require, and a null value fails the check when V is non-null.
 */
private inline fun <reified K, reified V> Map<*, *>.typed(): Map<K, V> {
    require(keys.all { it is K }) { "One or more keys or values have invalid type" }
    require(values.all { it is V }) { "One or more keys or values have invalid type" }
    @Suppress("UNCHECKED_CAST")
    return this as Map<K, V>
}

// Integers are accepted and widened where a Long is expected
private inline fun <reified T : Any> Any?.castTo(name: String?): T {
    // Any other type only passes if the value is already that exact type.
    if (T::class == Long::class) {
        return (this as? Long ?: (this as? Int)?.toLong()) as? T
            ?: throw ParseException("${name ?: "Element"} is not a number, was ${this?.javaClass}")
    }
    return this as? T
        ?: throw ParseException("${name ?: "Element"} is not a ${T::class.java}, was ${this?.javaClass}")
}

/**
 * Parses the list stored under key. A missing key means an empty set, every element must be a map
 * with string keys, and a null from transform drops that element.
 */
private fun <T : Any> Map<String, Any?>.parseList(
    key: String,
    transform: (Map<String, Any?>) -> T?
): Set<T> {
    // A non-null value that is not a collection throws here.
    return (this[key] ?: emptyList<Any?>())
        .requireCollection(key)
        .mapNotNull {
            transform(it.requireMap().typed<String, Any?>())
        }
        .toSet()
}
