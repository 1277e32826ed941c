/*
 * Builds accounts from resources or stored paths and renders them as JSON or a display string.
 */
package com.ralrorel.mobile.domain.serialization.wrm

import app.database.cursor.NamedEntity
import com.google.gson.JsonObject

/**
 * If the account name or type is null, falls back to the default account.
 */
fun accountFromResource(resource: NamedEntity<*>): Account2 = resource.accountName?.let { label ->
    resource.accountType?.let { description ->
        Account2(label, description)
    }
} ?: Account2("default", "com.android.contacts.default")

/**
 * Expects the [type, name] order from toPathList; a list with fewer than two elements throws
 * IndexOutOfBoundsException.
 */
fun accountFromParentPath(parentPath: List<String>): Account2 {
    val type = parentPath[0]
    val name = parentPath[1]
    return Account2(name, type)
}

/**
 * Produces an object with id set to the display string, displayName set to the name, and name and
 * type again under metadata as account_name and account_type.
 */
fun toJson(account: Account2): String {
    val rootObject = JsonObject()
    rootObject.addProperty("id", toDisplayString(account))
    rootObject.addProperty("displayName", account.name)
    val metadata = JsonObject().apply {
        addProperty("account_name", account.name)
        addProperty("account_type", account.type)
    }
    rootObject.add("metadata", metadata)
    return rootObject.toString()
}

/**
 * Also used as a group's sourceID when serializing.
 */
fun toDisplayString(account: Account2): String {
    return "Account {name=${account.name}, type=${account.type}}"
}
