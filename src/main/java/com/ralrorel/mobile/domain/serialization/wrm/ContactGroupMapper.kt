/*
 * Converts contact groups between GroupResource and serialized JSON. fromMetadata reads stored
 * metadata back into a GroupResource, with one branch for iOS records and another for everything
 * else. toSerializedGroup writes the group's own fields under "android_specific" and stamps
 * Platform "Android" and Version 1 from MetadataDefaults. The non-iOS read branch reads
 * "android_specific" back, so a group written here can be restored. toContactGroupEntity wraps the
 * serialized group into an AddedItem keyed by the group id, with the account as parent path.
 */
package com.ralrorel.mobile.domain.serialization.wrm

import android.content.ContentValues
import android.provider.BaseColumns
import android.provider.ContactsContract.RawContacts
import app.contacts2.GroupResource
import analysis.ResourceType
import com.google.gson.JsonObject
import items.AddedItem
import items.JsonMetadata
import items.getContentValues
import items.mapToJsonObject

/**
 * Pairs of iOS metadata key to Android column name.
 */
private val columnMappings = listOf("RecordID" to BaseColumns._ID,
        "Version" to RawContacts.VERSION,
        "Name" to "title")

fun fromMetadata(metadata: Map<String, Any>): GroupResource {
    // A missing or non-"iOS" Platform falls to the android_specific branch.
    return when(metadata["Platform"]) {
        "iOS" -> fromIosMetadata(metadata)
        else -> GroupResource(metadata.getContentValues("android_specific"))
    }
}

private fun fromIosMetadata(metadata: Map<String, Any>): GroupResource =
        ContentValues()
                .apply {
                    // Keys absent from the metadata are skipped, and present values are stored as
                    // strings, e.g. Name "Family" becomes title "Family".
                    columnMappings.forEach { (key, column) ->
                        metadata[key]?.let { put(column, it.toString()) }
                    }
                    // iOS groups carry no Android account, so they get the same default account
                    // that accountFromResource falls back to.
                    put(RawContacts.ACCOUNT_NAME, "default")
                    put(RawContacts.ACCOUNT_TYPE, "com.android.contacts.default")
                }
                .let(::GroupResource)

fun toSerializedGroup(group: GroupResource): JsonMetadata {
    val androidSpecificMetadata: JsonObject = group.toMap().mapToJsonObject()

    val metadata = JsonObject().apply {
        // Platform "Android" sends this record down fromMetadata's android_specific branch when it
        // is read back.
        addProperty(platformEntry.first, platformEntry.second)
        addProperty(versionEntry.first, versionEntry.second)
        add("android_specific", androidSpecificMetadata)
    }

    val jsonGroupStr = JsonObject().apply {
        addProperty("id", group.id.toString())
        addProperty("modificationTag", group.version.toString())
        addProperty("displayName", group.title)
        // The account's display string is stored as the source id.
        addProperty("sourceID", toDisplayString(accountFromResource(group)))
        add("metadata", metadata)
    }

    return JsonMetadata(group.id.toString(), jsonGroupStr, metadata)
}


fun toContactGroupEntity(resource: GroupResource): AddedItem<Long> {
    // Parent path is [type, name], the form accountFromParentPath reads.
    val accountData = accountFromResource(resource).toPathList()
    val serializedGroup = toSerializedGroup(resource)
    return AddedItem(
        id = resource.id,
        type = ResourceType.CONTACT_GROUP,
        parentPath = accountData,
        hash = resource.version,
        resourceData = serializedGroup.toJsonString()
    )
}
