/*
 * Holds the branding and mail settings for a group, which Gson maps from snake_case JSON keys
 * through the aliased SerializedName annotation. Every property is a nullable var that defaults to
 * null, so any key missing from the response stays null, and callers can change values after
 * parsing.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName as c_2

/**
 * Keep stops shrinking from renaming these properties, which Gson matches by reflection. The three
 * Any? properties take whatever JSON type arrives, such as a String, a Double or a map, so callers
 * must check the type before using them.
 */
@Keep
class GroupsSelfBrand(
	@c_2("smtp_user")
	var smtpUser: String? = null,

	@c_2("account_server_url")
	var accountServerUrl: String? = null,

	@c_2("support_url")
	var supportUrl: String? = null,

	@c_2("smtp_override")
	var smtpOverride: Int? = null,

	@c_2("user_guide_url")
	var userGuideUrl: String? = null,

	@c_2("smtp_server")
	var smtpServer: String? = null,

	@c_2("support_phone")
	var supportPhone: String? = null,

	@c_2("help_url")
	var helpUrl: String? = null,

	@c_2("smtp_encryption")
	var smtpEncryption: String? = null,

	@c_2("service_name")
	var serviceName: String? = null,

	@c_2("smtp_password")
	var smtpPassword: String? = null,

	@c_2("mobile_app_android_download_url")
	var mobileAppAndroidDownloadUrl: Any? = null,

	@c_2("logotype")
	var logotype: Int? = null,

	@c_2("smtp_port")
	var smtpPort: Int? = null,

	@c_2("terms_url")
	var termsUrl: String? = null,

	@c_2("smtp_reply_address")
	var smtpReplyAddress: String? = null,

	@c_2("id")
	var id: Int? = null,

	@c_2("platform_terms_url")
	var platformTermsUrl: Any? = null,

	@c_2("knowledgebase_url")
	var knowledgebaseUrl: String? = null,

	@c_2("color")
	var color: String? = null,

	@c_2("hide_predefined")
	var hidePredefined: Int? = null,

	@c_2("upsell_url")
	var upsellUrl: String? = null,

	@c_2("backup_console_url")
	var backupConsoleUrl: String? = null,

	@c_2("home_url")
	var homeUrl: String? = null,

	@c_2("mobile_app_ios_download_url")
	var mobileAppIosDownloadUrl: Any? = null,

	@c_2("company_name")
	var companyName: String? = null,

	@c_2("color_scheme")
	var colorScheme: String? = null,

	@c_2("router_url")
	var routerUrl: String? = null
)
