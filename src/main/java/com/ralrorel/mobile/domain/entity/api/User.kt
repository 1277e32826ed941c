/*
 * Describes the user record a JSON API returns, for Gson to fill by reflection. Each property is
 * bound to its JSON key by the SerializedName annotation, imported as c_2, so Kotlin names can
 * differ from the snake_case keys. The nested Contact holds the person's name, email and address
 * details.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

/**
 * Keep stops the shrinker from removing or renaming this class, so Gson can still find its fields
 * by reflection; businessTypes elements are parsed as generic JSON values.
 */
@Keep
data class User(
    @c_2("mfa_status")
    val mfaStatus: String,
    @c_2("version")
    val version: Int,
    @c_2("enabled")
    val enabled: Boolean,
    @c_2("idp_id")
    val idpId: String,
    @c_2("contact")
    val contact: Contact,
    @c_2("personal_tenant_id")
    val personalTenantId: String,
    @c_2("business_types")
    val businessTypes: List<Any>,
    @c_2("login")
    val login: String,
    @c_2("notifications")
    val notifications: List<String>,
    @c_2("created_at")
    val createdAt: String,
    @c_2("id")
    val id: String,
    @c_2("tenant_id")
    val tenantId: String,
    @c_2("activated")
    val activated: Boolean,
    @c_2("deleted_at")
    val deletedAt: Any?,
    @c_2("updated_at")
    val updatedAt: String,
    @c_2("language")
    val language: String
) {
    /**
     * Each Any? field is filled by Gson's generic mapping: JSON null gives null, strings stay
     * String, numbers become Double, objects become maps, and arrays become lists.
     */
    @Keep
    data class Contact(
        @c_2("updated_at")
        val updatedAt: String,
        @c_2("website")
        val website: Any?,
        @c_2("address1")
        val address1: Any?,
        @c_2("industry")
        val industry: Any?,
        @c_2("city")
        val city: Any?,
        @c_2("state")
        val state: Any?,
        @c_2("organization_size")
        val organizationSize: Any?,
        @c_2("id")
        val id: String,
        @c_2("created_at")
        val createdAt: String,
        @c_2("email_confirmed")
        val emailConfirmed: Any?,
        @c_2("lastname")
        val lastname: String,
        @c_2("title")
        val title: Any?,
        @c_2("country")
        val country: Any?,
        @c_2("address2")
        val address2: Any?,
        @c_2("phone")
        val phone: Any?,
        @c_2("email")
        val email: String,
        @c_2("aan")
        val aan: Any?,
        @c_2("firstname")
        val firstname: String,
        @c_2("zipcode")
        val zipcode: Any?
    )

}
