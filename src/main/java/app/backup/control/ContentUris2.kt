/*
 * Maps each resource category to the Android content URIs queried for it. Contacts, SMS and
 * calendars get one provider URI each, while photos and videos get both the internal and external
 * MediaStore URIs. A category left out of the map has no entry, so looking it up returns null.
 */
package app.backup.control

import android.net.Uri
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Telephony
import app.model.ResourceKind
import java.util.EnumMap

private val calendarUris: List<Uri> = listOf(CalendarContract.CONTENT_URI)
private val contactUris: List<Uri> = listOf(ContactsContract.Contacts.CONTENT_URI)
private val smsUris: List<Uri> = listOf(Telephony.Sms.CONTENT_URI)

/**
 * Internal storage comes first, then external; the list is built as mutable but exposed through
 * the read-only List type.
 */
private val imageUris: List<Uri> = mutableListOf(
    MediaStore.Images.Media.INTERNAL_CONTENT_URI,
    MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
private val videoUris: List<Uri> = mutableListOf(
    MediaStore.Video.Media.INTERNAL_CONTENT_URI,
    MediaStore.Video.Media.EXTERNAL_CONTENT_URI)

/**
 * Holds Android content URIs by resource categories.
 */
val urisByCategory: EnumMap<ResourceKind, List<Uri>> =
    EnumMap<ResourceKind, List<Uri>>(
        ResourceKind::class.java
    ).apply {
        put(ResourceKind.Contacts, contactUris)
        put(ResourceKind.Messages, smsUris)
        put(ResourceKind.Calendars, calendarUris)
        put(ResourceKind.Photos, imageUris)
        put(ResourceKind.Videos, videoUris)
    }
