/*
 * Converts SMS messages and message threads between ContentValues-backed resources and JSON
 * entries. On the way out, toMessageItem and toThreadItem call the entry builders, which wrap the
 * resource's columns in an "android_specific" object beside platformEntry and versionEntry and
 * then serialize an entity with Gson. On the way back, toMessageResource and toThreadResource read
 * android_specific again. The thread path reverses the renaming done in toThreadEntry, which
 * stores thread_id as _id and stores recipients as one space-separated string. Messages are filed
 * under ["0", threadId] and threads under ["0"].
 */
package com.ralrorel.mobile.domain.serialization.wrm

import android.content.ContentValues
import app.messages.threads.MessageThreadResource
import app.messages.threads.SmsResource
import analysis.ResourceType
import com.google.gson.Gson
import com.google.gson.JsonObject
import items.AddedItem
import items.JsonMetadata
import items.formatDate
import items.getContentValues
import items.parseLongValues
import items.toJsonObject
import java.util.ArrayList

/**
 * Class for mapping [SmsResource] and [MessageThreadResource] objects into different wrm-wrapped representations
 */
object MessageMapper {

    /**
     * Column names passed to parseLongValues, for thread metadata and message metadata
     * respectively.
     */
    private val threadColumns = listOf("_id", "date", "date_sent", "error_code", "msg_count",
        "read", "thread_id", "has_attachment", "snippet_cs", "type")
    private val messageColumns = listOf("_id", "date", "date_sent", "error_code", "locked", "read",
        "seen", "status", "type", "thread_id")

    /**
     * Used only for message entries; toThreadEntry builds thread metadata itself with
     * threadColumns.
     */
    private fun buildMetadata(contentValues: ContentValues): JsonObject {
        val mainResourceMetadata = JsonObject()
        mainResourceMetadata.addProperty(platformEntry.first, platformEntry.second)
        mainResourceMetadata.addProperty(versionEntry.first, versionEntry.second)
        val androidSpecific = contentValues.toJsonObject()
        androidSpecific.parseLongValues(messageColumns)
        mainResourceMetadata.add("android_specific", androidSpecific)
        return mainResourceMetadata
    }

    /**
     * Types 2, 3, 5 and 6 map directly. Any other type depends on the read flag, so type 1 gives 4
     * when read and 3 when unread.
     */
    private fun mapMessageType(type: Int, isRead: Boolean): Int = when (type) {
        2 -> 2
        3 -> 0
        5 -> 5
        6 -> 1
        else -> if (isRead) 4 else 3
    }

    /**
     * Types 0 and 2 through 6 give 1. Any other type, including 1, gives 0.
     */
    private fun toKindFlag(type: Int): Int {
        val isSmsMessage = when (type) {
            0, 2, 3, 4, 5, 6 -> true
            else -> false
        }

        return when {
            isSmsMessage -> 1
            else -> 0
        }
    }

    fun toMessageResource(metadata: Map<String, Any?>): SmsResource {
        val contentValues = metadata.getContentValues("android_specific")
        return SmsResource(contentValues)
    }

    fun toThreadResource(metadata: Map<String, Any?>): MessageThreadResource {
        val contentValues = metadata.getContentValues("android_specific")
        // Reverses toThreadEntry: the stored _id becomes thread_id. _id is then removed whether or
        // not it converted to a Long.
        contentValues.getAsLong("_id")?.let {
            contentValues.put("thread_id", it)
        }
        contentValues.remove("_id")
        // Recipients are rebuilt only when there is no address column. For example, "12 34 56"
        // splits into ["12", "34", "56"], and blank pieces are dropped. recipient_numbers is
        // removed in either case.
        val addresses = if (!contentValues.containsKey("address")) {
            contentValues.getAsString("recipient_numbers")?.split(" ")?.filter { !it.isBlank() }?.let { ArrayList(it)}
        } else null
        contentValues.remove("recipient_numbers")
        return MessageThreadResource(contentValues, addresses)
    }

    fun toMessageEntry(resource: SmsResource): JsonMetadata {
        val mainResourceMetadata = buildMetadata(resource.values)

        val entity = MessageEntity(
            id = resource.id.toString(),
            address = resource.address,
            body = resource.body,
            dateReceived = formatDate(resource.date),
            dateSent = formatDate(resource.dateSent),
            modificationTag = resource.version.toString(),
            sender = resource.senderId,
            state = mapMessageType(resource.type, resource.isRead),
            subject = resource.subject,
            threadId = resource.threadId.toString(),
            type = toKindFlag(resource.type),
            metadata = mainResourceMetadata
        )

        return JsonMetadata(
            resource.id.toString(),
            Gson().toJsonTree(entity).asJsonObject,
            mainResourceMetadata)
    }

    fun toThreadEntry(resource: MessageThreadResource): JsonMetadata {
        val threadMetadata = JsonObject()
        threadMetadata.addProperty(platformEntry.first, platformEntry.second)
        threadMetadata.addProperty(versionEntry.first, versionEntry.second)

        val threadMetadataAndroid = resource.contentValues.toJsonObject()
        threadMetadataAndroid.parseLongValues(threadColumns)

        // Stores the thread's id under _id, the reverse of toThreadResource.
        threadMetadataAndroid.remove("thread_id")?.let {
            threadMetadataAndroid.add("_id", it)
        }

        // Spaces inside each recipient are removed because a space is the separator, so ["12 34",
        // "56"] becomes "1234 56".
        resource.recipients?.joinToString(separator = " ") { it.replace(" ", "") }?.let {
            threadMetadataAndroid.addProperty("recipient_numbers", it)
        }

        threadMetadata.add("android_specific", threadMetadataAndroid)

        val entity = MessageThreadEntity(
            id = resource.id.toString(),
            lastMessageDate = formatDate(resource.date),
            metadata = threadMetadata
        )

        return JsonMetadata(
            resource.id.toString(),
            Gson().toJsonTree(entity).asJsonObject,
            threadMetadata
            )
    }

    fun toMessageItem(resource: SmsResource): AddedItem<Long> {
        val entry = toMessageEntry(resource)
        // Each message is filed under its thread, whose own item sits under ["0"].
        val fullPath = listOf("0", resource.threadId.toString())
        return AddedItem(resource.id, ResourceType.MESSAGE, fullPath, resource.version, entry.toJsonString())
    }

    fun toThreadItem(resource: MessageThreadResource): AddedItem<Long> {
        val entry = toThreadEntry(resource)
        return AddedItem(resource.id, ResourceType.MESSAGE_THREAD, listOf("0"), resource.version, entry.toJsonString())
    }
}
