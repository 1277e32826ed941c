/*
 * Maps a JSON user record onto nullable Kotlin properties through Gson. The JsonKey alias is
 * Gson's SerializedName, and it ties each snake_case key, such as idp_id or terms_accepted, to its
 * property. Every constructor parameter defaults to null, so Kotlin also generates a no-argument
 * constructor. When Gson builds the object that way, any key missing from the payload leaves its
 * property null. Nested objects are typed with other entity classes: storage, privileges, agents,
 * usage and backup.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName as JsonKey

/**
 * Keep stops code shrinking from removing or renaming the class, which Gson's reflective field
 * access needs. The field target puts each JsonKey on the JVM backing field, which is what Gson
 * reads.
 */
@Keep
class UsersSelf(

	@field:JsonKey("status")
	var status: Int? = null,

	@field:JsonKey("roles")
	var roles: Int? = null,

	@field:JsonKey("city")
	var city: String? = null,

	@field:JsonKey("firstname") var firstname: String? = null,
	@field:JsonKey("idp_id") var idpId: Int? = null,

	@field:JsonKey("address2")
	var address2: String? = null,

	@field:JsonKey("address1") var address1: String? = null,
	@field:JsonKey("zipcode") var zipcode: Any? = null,
	@field:JsonKey("notifications_backup") var notificationsBackup: Int? = null,
	@field:JsonKey("phone") var phone: String? = null,
	@field:JsonKey("login") var login: String? = null,
	@field:JsonKey("email") var email: String? = null,
	@field:JsonKey("storage") var storage: Storage? = null,
	@field:JsonKey("state") var state: String? = null,
	@field:JsonKey("id") var id: Int? = null,
	@field:JsonKey("idp_uuid") var idpUuid: String? = null,
	@field:JsonKey("lastname") var lastname: String? = null,
	@field:JsonKey("privileged") var privileged: Int? = null,
	@field:JsonKey("privileges") var privileges: Privileges<Int>? = null,
	@field:JsonKey("agents") var agents: Agents? = null,
	@field:JsonKey("terms_accepted") var termsAccepted: Int? = null,
	@field:JsonKey("language") var language: String? = null,
	@field:JsonKey("country") var country: String? = null,
	@field:JsonKey("usage") var usage: Usage? = null,
	@field:JsonKey("user_id") var userId: Int? = null,
	@field:JsonKey("access_type") var accessType: Int? = null,
	@field:JsonKey("version") var version: Int? = null,
	@field:JsonKey("notifications_management") var notificationsManagement: Int? = null,

	@field:JsonKey("backup") var backup: Backup? = null,
	@field:JsonKey("uuid") var uuid: String? = null,
	@field:JsonKey("group") var group: Int? = null,
)
