/*
 * Holds the group record that Gson reads from JSON. It nests Billing, Contact, Agents, Usage,
 * Pricing, Storage and Privileges as typed fields. Every property is nullable with a null default,
 * so a key missing from the response leaves that property null instead of failing.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

@Keep
class GroupsSelf(
    @c_2("migration_enabled")
    val migrationEnabled: Any? = null,
    @c_2("customer_type")
    val customerType: Int? = null,
    @c_2("default_identity_provider_id")
    val defaultIdentityProviderId: Int? = null,
    @c_2("migration_service")
    val migrationService: String? = null,
    @c_2("parent_has_access")
    val parentHasAccess: Int? = null,
    @c_2("id")
    val id: Int? = null,
    @c_2("status")
    val status: Int? = null,
    @c_2("privileges")
    val privileges: Privileges<LocalBackup>? = null,
    @c_2("external")
    val external: Int? = null,
    @c_2("billing")
    val billing: Billing? = null,
    @c_2("internal_tag")
    val internalTag: String? = null,
    @c_2("agents")
    val agents: Agents? = null,
    @c_2("brand")
    val brand: Any? = null,
    @c_2("customer_id")
    val customerId: Any? = null,
    @c_2("usage")
    val usage: Usage? = null,
    @c_2("grade")
    val grade: Int? = null,
    @c_2("parent_id")
    val parentId: Any? = null,
    @c_2("name")
    val name: String? = null,
    @c_2("version")
    val version: Int? = null,
    @c_2("kind")
    val kind: Int? = null,
    @c_2("pricing")
    val pricing: Pricing? = null,
    @c_2("capabilities")
    val capabilities: Int? = null,
    @c_2("storage")
    val storage: Storage? = null,
    @c_2("creation_date")
    val creationDate: Int? = null,
    @c_2("language")
    val language: String? = null,
    @c_2("contact")
    val contact: Contact? = null,
    @c_2("uuid")
    val uuid: String? = null
)
