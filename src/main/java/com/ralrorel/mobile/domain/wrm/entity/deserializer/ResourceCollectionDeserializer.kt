package com.ralrorel.mobile.domain.wrm.entity.deserializer

import app.sync.SimplePage
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.ralrorel.mobile.domain.wrm.entity.RemoteEntity
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Reads one page of a resource collection, {"items": [...], "nextPageToken": ...}, into a
 * SimplePage whose items have the page's type argument (RemoteEntity when the type is raw). A
 * missing items array gives an empty page; a missing or null token marks the last page.
 */
class ResourceCollectionDeserializer : JsonDeserializer<SimplePage<RemoteEntity>> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): SimplePage<RemoteEntity> {
        val page = json.asJsonObject
        val itemType = (typeOfT as? ParameterizedType)?.actualTypeArguments?.firstOrNull() ?: RemoteEntity::class.java
        val items = page.get("items")?.takeUnless { it.isJsonNull }?.asJsonArray
            ?.map { context.deserialize<RemoteEntity>(it, itemType) }
            .orEmpty()
        val token = page.get("nextPageToken")?.takeUnless { it.isJsonNull }?.asString
        return SimplePage(items, token)
    }
}
