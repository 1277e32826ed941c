/*
 * Converts contacts between Android contact data rows (ContentValues tagged with a MIMETYPE) and a
 * JSON-style metadata map. fromMetadata reads either an iOS layout, with flat name keys and lists
 * of single-entry label maps, or the layout toJsonMetadata writes: top-level name keys,
 * contact_meta, data_count and numbered data_N rows. toJsonMetadata and toAddedItem go the other
 * way and write the keys fromMetadata reads. ContactMapper.parse reuses fromMetadata to pull out
 * email addresses, one phone number and a company.
 */
package com.ralrorel.mobile.domain.serialization.wrm

import android.content.ContentValues
import android.provider.ContactsContract
import analysis.ResourceType
import app.contacts2.ContactResource
import com.ralrorel.mobile.domain.serialization.MissingKeyException
import com.ralrorel.mobile.domain.serialization.ParseException
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.android.vcard.VCardComposer as c_2
import items.AddedItem
import items.ContentKind
import items.JsonMetadata
import items.SizedContent
import items.StringContent
import items.UriContent
import items.getContentValues
import items.getContentValuesOrNull
import items.mapToJsonObject
import items.toContentValues
import logging.Logger

/**
 * Priority order for the display name: the first pair whose column, read from the last row of that
 * MIME type, is non-empty wins.
 */
private val commonFields = listOf(
    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE to ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE to ContactsContract.CommonDataKinds.Phone.NUMBER,
    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE to ContactsContract.CommonDataKinds.Email.ADDRESS,
    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE to ContactsContract.CommonDataKinds.Organization.COMPANY,
    ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE to ContactsContract.CommonDataKinds.Nickname.NAME,
)

/**
 * Used in both directions: nameValues reads these keys into a StructuredName row, and
 * toJsonMetadata writes the same keys back at the top level.
 */
private val nameFields = listOf(
    "FirstName" to ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
    "LastName" to ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
    "MiddleName" to ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
    "PersonPrefixName" to ContactsContract.CommonDataKinds.StructuredName.PREFIX,
    "PersonSuffixName" to ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
    "PhoneticFirstName" to ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
    "PhoneticLastName" to ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
    "PhoneticMiddleName" to ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
)

private val organizationFields = listOf(
    "CompanyName" to ContactsContract.CommonDataKinds.Organization.COMPANY,
    "JobTitleName" to ContactsContract.CommonDataKinds.Organization.TITLE,
    "DepartmentName" to ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
)

private val addressFields = listOf(
    "Street" to ContactsContract.CommonDataKinds.StructuredPostal.STREET,
    "ZIP" to ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
    "City" to ContactsContract.CommonDataKinds.StructuredPostal.CITY,
    "State" to ContactsContract.CommonDataKinds.StructuredPostal.REGION,
    "Country" to ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
)

// Labels other than home and work fall back to the "other" type.
private val phoneTypes = mapOf(
    "_\$!<Home>!\$_" to ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
    "_\$!<Work>!\$_" to ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
).withDefault { ContactsContract.CommonDataKinds.Phone.TYPE_OTHER }

private val emailTypes = mapOf(
    "_\$!<Home>!\$_" to ContactsContract.CommonDataKinds.Email.TYPE_HOME,
    "_\$!<Work>!\$_" to ContactsContract.CommonDataKinds.Email.TYPE_WORK,
).withDefault { ContactsContract.CommonDataKinds.Email.TYPE_OTHER }

private val addressTypes = mapOf(
    "_\$!<Home>!\$_" to ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME,
    "_\$!<Work>!\$_" to ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK,
).withDefault { ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER }

/**
 * Always puts the MIMETYPE, then copies only keys present with non-null values, stringified with
 * toString, so an empty map still yields a row holding just the MIMETYPE.
 */
private fun Map<String, Any>.buildContentValues(
    mimeType: String,
    fields: List<Pair<String, String>>
) =
    ContentValues().apply {
        put(ContactsContract.Data.MIMETYPE, mimeType)
        for ((key, column) in fields) {
            this@buildContentValues[key]?.let { put(column, it.toString()) }
        }
    }

private fun Map<String, Any>.nameValues(): ContentValues =
    buildContentValues(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
        nameFields)

private fun Map<String, Any>.organizationValues(): ContentValues =
    buildContentValues(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
        organizationFields)

/**
 * Throws ParseException when the value is not a collection, for example a single map given where a
 * list is expected.
 */
private fun Any.asCollection(key: String): Collection<*> =
    this as? Collection<*> ?: throw ParseException("Value at key $key is not a collection")

// Casts to a map whose keys are strings and whose values are all of type V.
private inline fun <reified V> Any?.asMapOf(): Map<String, V> {
    val map = this as? Map<*, *> ?: throw ParseException("Value is not a map: $this")
    // This check throws IllegalArgumentException, not ParseException, and it also rejects null
    // values because a null is not V; an empty map passes.
    require(map.keys.all { it is String } && map.values.all { it is V }) {
        "One or more keys or values have invalid type"
    }
    @Suppress("UNCHECKED_CAST")
    return map as Map<String, V>
}

// Each item of an iOS list is a map holding exactly one label-to-value entry.
private inline fun <reified V> Any?.singleEntry(key: String): Map.Entry<String, V> {
    val map = asMapOf<V>()
    // For example, a map holding both a home and a work number as two entries fails here; each
    // label needs its own list item.
    if (map.size != 1) {
        throw ParseException("A map in $key values contains ${map.size} entries instead of one")
    }
    return asMapOf<V>().entries.first()
}

/**
 * DATA1 holds the value and DATA2 holds the type; getValue falls back to the withDefault value, so
 * an unknown label gets the other type instead of throwing.
 */
private fun Map.Entry<String, String>.toContactValues(mimeType: String, types: Map<String, Int>) =
    ContentValues().apply {
        put(ContactsContract.Data.MIMETYPE, mimeType)
        put(ContactsContract.Data.DATA1, value)
        put(ContactsContract.Data.DATA2, types.getValue(key))
    }

/**
 * The contact fields shown for a remote contact: every email address, the first phone number and company.
 */
class ContactData(val emails: List<String>, val phone: String?, val organization: String?)

/**
 * The metadata reader under the name the remote contact items call it by.
 */
object ContactMapper {
    /**
     * The local data list is dropped at the end, so every call reparses the whole map.
     */
    fun parse(metadata: Map<String, Any>): ContactData {
        val data = fromMetadata(metadata, emptyList()).dataByMimeType
        // Rows whose column is missing are skipped; email keeps every match, while phone and
        // company keep only the first, or null when none is found.
        fun values(mimeType: String, key: String) = data[mimeType].orEmpty().mapNotNull { it.getAsString(key) }
        return ContactData(
            values(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.ADDRESS),
            values(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER).firstOrNull(),
            values(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Organization.COMPANY).firstOrNull(),
        )
    }
}

fun fromMetadata(metadata: Map<String, Any>, groupIds: List<Any> = emptyList()): ContactResource {
    val resource = if (metadata["Platform"] == "iOS") {
        iosContact(metadata)
    } else {
        // Non-iOS path: reads the layout toJsonMetadata writes.
        val meta = metadata.getContentValues("contact_meta")
        val name = metadata.nameValues()
        val dataCount =
            metadata["data_count"] as? Int ?: throw MissingKeyException("data_count")
        // Probes data_0 up to data_(size-1), since a map cannot hold more contiguous data_N keys
        // than entries; missing indices are skipped by mapNotNull.
        val data = (0 until metadata.size)
            .mapNotNull { metadata.getContentValuesOrNull("data_$it") }
        if (dataCount != data.size) {
            // A count mismatch is only logged, and the rows that were found are still used.
            Logger.warn("The 'data_count' field value ($dataCount) and real count of data fields (${data.size}) are mismatch")
        }
        // The name row goes after the data rows because toJsonMetadata stores name fields as
        // top-level keys, not as data_N entries.
        ContactResource(
            meta,
            data + name,
            0L
        )
    }
    // Use the given groupIds when the resource has none of its own.
    return if (resource.groupIds.isEmpty() && groupIds.isNotEmpty()) {
        // A resource that already has group ids keeps them, and an empty groupIds argument changes
        // nothing.
        resource.withGroupIds(groupIds)
    } else resource
}


private fun iosContact(metadata: Map<String, Any>): ContactResource {
    // iOS maps carry no account, so fixed account name and type values are used.
    val meta = ContentValues().apply {
        put(
            ContactsContract.RawContacts.ACCOUNT_NAME,
            "default"
        )
        put(
            ContactsContract.RawContacts.ACCOUNT_TYPE,
            "com.android.contacts.default"
        )
    }
    val name = metadata.nameValues()
    val organization = metadata.organizationValues()
    // A missing list key counts as an empty list; each item must be a one-entry map from label to
    // number.
    val phones = (metadata["PersonPhonesName"] ?: emptyList<Any>())
        .asCollection("PersonPhonesName")
        .map {
            it.singleEntry<String>("PersonPhonesName")
                .toContactValues(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phoneTypes)
        }
    val emails = (metadata["PersonEmailsName"] ?: emptyList<Any>())
        .asCollection("PersonEmailsName")
        .map {
            it.singleEntry<String>("PersonEmailsName")
                .toContactValues(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, emailTypes)
        }
    val addresses = (metadata["PersonAddressesName"] ?: emptyList<Any>())
        .asCollection("PersonAddressesName")
        .map {
            // The entry value is itself a map of address parts, read with addressFields; the label
            // picks the postal type.
            val (key, value) = it.singleEntry<Map<*, *>>("PersonAddressesName")
            @Suppress("UNCHECKED_CAST")
            val address = value as Map<String, Any>
            address.buildContentValues(
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                addressFields
            ).apply {
                put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, addressTypes.getValue(key))
            }
        }
    // Name and organization rows are always present, even when none of their keys exist, and hold
    // only the MIMETYPE in that case.
    val data = listOf(name, organization) + phones + emails + addresses
    return ContactResource(meta, data, 0L)
}

private fun buildVCard(
    contact: ContactResource,
    country: String?
): String {
    // The composer is built with fixed arguments plus the caller's country.
    val vCardComposer = c_2(null, null, 8388608, null, true, country)
    return vCardComposer
        .buildVCard(
            contact.dataWithoutIdentity.mapValues { list ->
                list.value.map { it.toContentValues() }
            }
        )
}

fun ContactResource.toJsonMetadata(): JsonMetadata {
    // Example: with no name row and a phone row numbered 555, the display name becomes 555; when
    // every source is empty it becomes an empty string.
    val displayName = commonFields.asSequence()
        .map { dataByMimeType[it.first]?.lastOrNull()?.getAsString(it.second) }
        .firstOrNull { !it.isNullOrEmpty() }
        .orEmpty()
    val metaObject = JsonObject().apply {
        addProperty(platformEntry.first, platformEntry.second)
        addProperty(versionEntry.first, versionEntry.second)
        addProperty("DisplayName", displayName)
        nameFields.mapNotNull {
            // Returning null from mapNotNull leaves out name fields that are absent, so no key
            // maps to a null.
            it.first to (nameData?.getAsString(it.second) ?: return@mapNotNull null)
        }.forEach {
            addProperty(it.first, it.second)
        }
        with(valuesMap) {
            val metaObj = mapToJsonObject()
            add("contact_meta", metaObj)
            // Name and vCard rows are not written as data entries.
            val dataToBackup = this@toJsonMetadata.dataWithoutIdentity.filterKeys {
                (it != ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) &&
                        (it != "vnd.android.cursor.item/vcard")
            }.values.flatten()
            addProperty("data_count", dataToBackup.size)
            dataToBackup.map { it.mapToJsonObject() }.forEachIndexed { index, entry ->
                add("data_$index", entry)
            }
        }
    }

    val jsonObject = JsonObject().apply {
        addProperty("id", id.toString())
        add(
            "groups",
            JsonArray().apply { groupIds.filterIsInstance<Number>().forEach { add(it.toLong()) } })
        addProperty("modificationTag", version.toString())
        addProperty("displayName", displayName)
        addProperty("sourceID", toDisplayString(accountFromResource(this@toJsonMetadata)))
        add("metadata", metaObject)
        add("vcard", JsonObject())
        // The image entry appears only when a photo URI exists, and it carries photoSize and no
        // image bytes.
        photoUri?.let {
            val imageObj = JsonObject().apply {
                addProperty("size", photoSize)
            }
            add("image", imageObj)
        }
    }
    return JsonMetadata(id.toString(), jsonObject, metaObject)
}

fun ContactResource.toAddedItem(country: String?): AddedItem<Long> {
    // A stored vCard is preferred, and one is composed from the data rows only when none is
    // stored.
    val vcard = vcard ?: buildVCard(this, country)

    return AddedItem(
        id,
        ResourceType.CONTACT,
        accountFromResource(this).toPathList(),
        version,
        toJsonMetadata().toJsonString(),
        mutableListOf<SizedContent>().apply {
            // The photo is attached only when both photoKey and photoUri are non-null, and its
            // size comes from the resource's size property.
            photoKey?.let { key ->
                photoUri?.let { uri ->
                    add(
                        UriContent(
                            type = ContentKind.CONTACT_PHOTO,
                            uri = uri,
                            size = this@toAddedItem.size,
                        )
                    )
                }
            }
            // The vCard text is always the last content item, after any photo.
            add(StringContent(vcard))
        }
    )
}
