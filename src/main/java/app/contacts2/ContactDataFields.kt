/*
 * Declares fixed sets of Android contacts-provider column names and MIME types that group the
 * raw-contact and data-row columns belonging together. Both derived raw-contact sets copy
 * accountColumns. mimeTypeColumns ties each supported data kind to its own columns, and its key
 * set doubles as the list of supported kinds.
 */
package app.contacts2

import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Im
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Relation
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import android.provider.ContactsContract.Data

/**
 * Raw-contact bookkeeping columns: the row and aggregate ids, the version counter, the dirty and
 * deleted flags and the sync source id. setOf keeps this insertion order when iterated.
 */
val metaColumns = setOf(
    ContactsContract.RawContacts._ID,
    ContactsContract.RawContacts.CONTACT_ID,
    ContactsContract.RawContacts.VERSION,
    ContactsContract.RawContacts.DIRTY,
    ContactsContract.RawContacts.DELETED,
    ContactsContract.RawContacts.SOURCE_ID
)

/**
 * Account identity of a raw contact. Both sets below copy these at initialisation, which works
 * because top-level properties in one file initialise in textual order.
 */
val accountColumns = setOf(
    ContactsContract.RawContacts.ACCOUNT_NAME,
    ContactsContract.RawContacts.ACCOUNT_TYPE,
    ContactsContract.RawContacts.DATA_SET
)

/**
 * Five columns in all: the row id, the version and the three account columns. It is built as a
 * mutable set but exposed as a read-only Set<String>.
 */
val rawContactColumns: Set<String> = mutableSetOf<String>().also { rawContactColumns ->
    rawContactColumns.add(ContactsContract.RawContacts._ID)
    rawContactColumns.add(ContactsContract.RawContacts.VERSION)
    rawContactColumns.addAll(accountColumns)
}

/**
 * Four columns: the source id plus the three account columns.
 */
val rawContactSourceIdColumns: Set<String> = mutableSetOf(ContactsContract.RawContacts.SOURCE_ID).also {
    it.addAll(accountColumns)
}

/**
 * Identity and Photo data kinds; neither has an entry in mimeTypeColumns below.
 */
val excludedMimeTypes = setOf(
    ContactsContract.CommonDataKinds.Identity.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
)

/**
 * Per-data-row bookkeeping columns, including the group source id used by group-membership rows.
 */
val dataMetaColumns = setOf(
    Data._ID,
    Data.RAW_CONTACT_ID,
    Data.DATA_VERSION,
    Data.IS_PRIMARY,
    Data.IS_SUPER_PRIMARY,
    GroupMembership.GROUP_SOURCE_ID,
)

/**
 * Columns read for each supported data kind. Every set repeats Data.MIMETYPE so that a row's kind
 * travels with its values. Because they are hash-based, neither the map nor its sets has a
 * guaranteed iteration order.
 */
val mimeTypeColumns: Map<String, Set<String>> = hashMapOf(
    Email.CONTENT_ITEM_TYPE to hashSetOf(Data.MIMETYPE, Email.DATA, Email.TYPE, Email.LABEL),
    Event.CONTENT_ITEM_TYPE to hashSetOf(Data.MIMETYPE, Event.START_DATE, Event.TYPE, Event.LABEL),
    Im.CONTENT_ITEM_TYPE to hashSetOf(Data.MIMETYPE, Im.DATA, Im.TYPE, Im.LABEL, Im.PROTOCOL, Im.CUSTOM_PROTOCOL),
    Nickname.CONTENT_ITEM_TYPE to hashSetOf(Data.MIMETYPE, Nickname.NAME, Nickname.TYPE, Nickname.LABEL),
    Note.CONTENT_ITEM_TYPE to hashSetOf(Data.MIMETYPE, Note.NOTE),
    Organization.CONTENT_ITEM_TYPE to hashSetOf(Data.MIMETYPE, Organization.COMPANY, Organization.TYPE,
        Organization.LABEL, Organization.TITLE, Organization.DEPARTMENT, Organization.JOB_DESCRIPTION, Organization.SYMBOL,
        Organization.OFFICE_LOCATION),
    Phone.CONTENT_ITEM_TYPE to hashSetOf(Data.MIMETYPE, Phone.NUMBER, Phone.TYPE, Phone.LABEL),
    Relation.CONTENT_ITEM_TYPE to hashSetOf(Data.MIMETYPE, Relation.NAME, Relation.TYPE, Relation.LABEL),
    SipAddress.CONTENT_ITEM_TYPE to hashSetOf(Data.MIMETYPE, SipAddress.SIP_ADDRESS, SipAddress.TYPE, SipAddress.LABEL),
    StructuredName.CONTENT_ITEM_TYPE to hashSetOf(Data.MIMETYPE, StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME,
        StructuredName.MIDDLE_NAME, StructuredName.PREFIX, StructuredName.SUFFIX),
    StructuredPostal.CONTENT_ITEM_TYPE to hashSetOf(Data.MIMETYPE, StructuredPostal.TYPE,
        StructuredPostal.LABEL, StructuredPostal.STREET, StructuredPostal.POBOX, StructuredPostal.NEIGHBORHOOD, StructuredPostal.CITY,
        StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY),
    Website.CONTENT_ITEM_TYPE to hashSetOf(Data.MIMETYPE, Website.URL, Website.TYPE, Website.LABEL),
    GroupMembership.CONTENT_ITEM_TYPE to hashSetOf(Data.MIMETYPE, GroupMembership.GROUP_ROW_ID)
)

/**
 * Key view of mimeTypeColumns, holding 13 kinds in hash order. Adding a map entry adds a supported
 * kind here.
 */
val mimeTypes = mimeTypeColumns.keys

/**
 * The row id, the MIME type and the generic DATA1 to DATA14 columns, 16 in all, in insertion
 * order.
 */
val dataColumns = setOf(
    Data._ID,
    Data.MIMETYPE,
    Data.DATA1,
    Data.DATA2,
    Data.DATA3,
    Data.DATA4,
    Data.DATA5,
    Data.DATA6,
    Data.DATA7,
    Data.DATA8,
    Data.DATA9,
    Data.DATA10,
    Data.DATA11,
    Data.DATA12,
    Data.DATA13,
    Data.DATA14
)
