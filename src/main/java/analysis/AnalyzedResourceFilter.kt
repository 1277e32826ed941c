/*
 * Predicates that check whether a contact, event or message falls inside the set of groups,
 * calendars or threads already analyzed.
 */
package analysis

import app.attendee.EventResource
import app.contacts2.ContactResource
import app.messages.threads.SmsResource

/**
 * Every group of the contact must be analyzed, and a contact with no groups passes because
 * containsAll on an empty collection is true.
 */
fun isContactAnalyzed(contact: ContactResource, analyzedGroupIds: Set<Long>) =
    analyzedGroupIds.containsAll(contact.groupIds)

fun isEventAnalyzed(event: EventResource, analyzedCalendarIds: Set<Long>) =
    analyzedCalendarIds.contains(event.calendarId)

// A message without a thread id counts as analyzed.
fun isMessageAnalyzed(message: SmsResource, analyzedThreadIds: Set<Long>) =
    message.threadId?.toLong()?.let { analyzedThreadIds.contains(it) } ?: true
