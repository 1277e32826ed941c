package app.di

import com.ralrorel.mobile.domain.serialization.AddedResource
import kotlin.reflect.KFunction

/**
 * A destination the backup engine analyzes and backs up to. The serializers turn a device
 * resource into the item that is stored and uploaded for this destination (called through
 * KFunction.call with the resource, and for contacts also the country code).
 */
interface DestinationWithStats : Destination {
    /** Contacts: (ContactResource, country code). */
    fun getContactSerializer(): KFunction<AddedResource<Long>>

    /** Contact groups. */
    fun getGroupSerializer(): KFunction<AddedResource<Long>>

    /** Text messages. */
    fun getMessageSerializer(): KFunction<AddedResource<Long>>

    /** Message threads. */
    fun getThreadSerializer(): KFunction<AddedResource<Long>>

    /** Calendars. */
    fun getCalendarSerializer(): KFunction<AddedResource<Long>>

    /** Calendar events. */
    fun getEventSerializer(): KFunction<AddedResource<Long>>

    /** Photos and videos. */
    fun getMediaSerializer(): KFunction<AddedResource<String>>
}
