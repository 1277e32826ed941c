// Stand-in for AOSP's vCard composer (frameworks/opt/vcard, com.android.vcard.VCardComposer), which
// no Maven repository serves: the constructor the app calls and buildVCard, writing a vCard 2.1
// from a contact's data rows (name, nickname, phones, e-mails, postal addresses, organization,
// websites, notes, birthday; photos only without FLAG_REFRAIN_IMAGE_EXPORT, which the app sets).
package com.android.vcard

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import android.util.Base64

class VCardComposer(
    context: Context?,
    resolver: ContentResolver?,
    private val vcardType: Int,
    charset: String?,
    careHandlerErrors: Boolean,
    country: String?
) {

    /** Builds one vCard from the rows of a contact, grouped by MIME type. */
    fun buildVCard(contentValuesListMap: Map<String, List<ContentValues>>): String {
        val lines = mutableListOf("BEGIN:VCARD", "VERSION:2.1")
        val name = contentValuesListMap[StructuredName.CONTENT_ITEM_TYPE]?.firstOrNull()
        if (name != null) {
            lines += property("N", listOf(StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
                StructuredName.PREFIX, StructuredName.SUFFIX).map { name.getAsString(it).orEmpty() })
            lines += property("FN", listOf(name.getAsString(StructuredName.DISPLAY_NAME).orEmpty()))
        } else {
            lines += "N:"
            lines += "FN:"
        }
        rows(contentValuesListMap, Nickname.CONTENT_ITEM_TYPE).forEach { lines += property("X-ANDROID-CUSTOM", listOf(Nickname.CONTENT_ITEM_TYPE, it.getAsString(Nickname.NAME).orEmpty())) }
        rows(contentValuesListMap, Phone.CONTENT_ITEM_TYPE).forEach {
            lines += property("TEL" + phoneType(it.getAsInteger(Phone.TYPE)), listOf(it.getAsString(Phone.NUMBER).orEmpty()))
        }
        rows(contentValuesListMap, Email.CONTENT_ITEM_TYPE).forEach {
            lines += property("EMAIL" + typeParam(it.getAsInteger(Email.TYPE), Email.TYPE_HOME, Email.TYPE_WORK), listOf(it.getAsString(Email.ADDRESS).orEmpty()))
        }
        rows(contentValuesListMap, StructuredPostal.CONTENT_ITEM_TYPE).forEach { row ->
            lines += property("ADR" + typeParam(row.getAsInteger(StructuredPostal.TYPE), StructuredPostal.TYPE_HOME, StructuredPostal.TYPE_WORK),
                listOf("", "", StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY)
                    .map { if (it.isEmpty()) "" else row.getAsString(it).orEmpty() })
        }
        rows(contentValuesListMap, Organization.CONTENT_ITEM_TYPE).forEach { row ->
            row.getAsString(Organization.COMPANY)?.let { company ->
                lines += property("ORG", listOfNotNull(company, row.getAsString(Organization.DEPARTMENT)))
            }
            row.getAsString(Organization.TITLE)?.let { lines += property("TITLE", listOf(it)) }
        }
        rows(contentValuesListMap, Website.CONTENT_ITEM_TYPE).forEach { lines += property("URL", listOf(it.getAsString(Website.URL).orEmpty())) }
        rows(contentValuesListMap, Note.CONTENT_ITEM_TYPE).forEach { lines += property("NOTE", listOf(it.getAsString(Note.NOTE).orEmpty())) }
        rows(contentValuesListMap, Event.CONTENT_ITEM_TYPE)
            .filter { it.getAsInteger(Event.TYPE) == Event.TYPE_BIRTHDAY }
            .forEach { lines += property("BDAY", listOf(it.getAsString(Event.START_DATE).orEmpty())) }
        if (vcardType and FLAG_REFRAIN_IMAGE_EXPORT == 0) {
            rows(contentValuesListMap, Photo.CONTENT_ITEM_TYPE).mapNotNull { it.getAsByteArray(Photo.PHOTO) }.forEach {
                lines += "PHOTO;ENCODING=BASE64;JPEG:" + Base64.encodeToString(it, Base64.NO_WRAP)
            }
        }
        lines += "END:VCARD"
        return lines.joinToString("\r\n", postfix = "\r\n")
    }

    private fun rows(map: Map<String, List<ContentValues>>, mimeType: String) = map[mimeType].orEmpty()

    private fun phoneType(type: Int?) = when (type) {
        Phone.TYPE_HOME -> ";HOME"
        Phone.TYPE_MOBILE -> ";CELL"
        Phone.TYPE_WORK -> ";WORK"
        else -> ""
    }

    private fun typeParam(type: Int?, home: Int, work: Int) = when (type) {
        home -> ";HOME"
        work -> ";WORK"
        else -> ""
    }

    /** One property line; values are escaped and joined with ';', non-ASCII text gets a UTF-8 charset. */
    private fun property(name: String, values: List<String>): String {
        val value = values.joinToString(";") { it.replace("\\", "\\\\").replace(";", "\\;").replace("\r\n", "\\n").replace("\n", "\\n") }
        val charset = if (value.any { it.code > 0x7f }) ";CHARSET=UTF-8" else ""
        return "$name$charset:$value"
    }

    companion object {
        /** VCardConfig.FLAG_REFRAIN_IMAGE_EXPORT. */
        const val FLAG_REFRAIN_IMAGE_EXPORT = 0x00800000
    }
}
